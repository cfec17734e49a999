package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall;

import com.fenvetra.ee.agent.appagent.kernel.AgentEventChannel;
import com.fenvetra.ee.agent.appagent.kernel.controller.events.EventHandler;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AExitComponent;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.resolution.AgentExitInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.BTOverflowCounter;
import com.fenvetra.ee.agent.util.javalang.ADLong;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The node's backends. A backend seen for the first time is queued as unregistered; the BT
 * registration round sends the queue and the controller answers with a backend id
 * (onBackendRegistered). A registered backend is unresolved (it reports under its backend id) until
 * the controller's resolution (setAgentExitInfo) maps it to a component. When the node already has
 * maxBackends backends, a new one is not queued: it is marked as overflow and counted under the
 * overflow backend.
 *
 * Self resolution: a node that receives a call over an unresolved backend tells the controller it
 * is that backend's target; those requests are kept pending until the next registration round.
 */
@Singleton
public class ExitCallRegistry
{
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.ExitCallRegistry");

    /**
     * Replaced through setMaxBackends; the limit counts queued, unresolved and resolved backends
     * together.
     */
    public static final int DEFAULT_MAX_BACKENDS = 300;

    /** A self resolution for one backend is asked again at most once per this many ms. */
    static final long RESOLVE_ATTEMPT_INTERVAL_MS = 60000L;

    private final EventHandler eventHandler;
    private final AgentEventChannel agentEventChannel;
    private final IConfigManager configManager;
    private final BTOverflowCounter overflowCounter;

    /**
     * Concurrent collections, because only setAgentExitInfo and hotDisable are synchronized;
     * discovery, registration and lookups run alongside them and iterate without a lock.
     */
    private final Set<ExitCallInfo> unregisteredBackends = Collections.newSetFromMap(new ConcurrentHashMap<ExitCallInfo, Boolean>());
    private final Map<ExitCallInfo, AExitComponent> unresolvedBackendMap = new ConcurrentHashMap<ExitCallInfo, AExitComponent>();
    private final Map<ExitCallInfo, AExitComponent> resolvedComponentMap = new ConcurrentHashMap<ExitCallInfo, AExitComponent>();
    private final Map<ExitCallInfo, AExitComponent> resolvedToUnresolved = new ConcurrentHashMap<ExitCallInfo, AExitComponent>();
    private final Set<Long> pendingSelfBackendResolutions = Collections.newSetFromMap(new ConcurrentHashMap<Long, Boolean>());
    private final Map<Long, String[]> pendingSelfFederatedBackendResolutions = new ConcurrentHashMap<Long, String[]>();
    private final Map<Long, Long> lastResolveAttempt = new ConcurrentHashMap<Long, Long>();

    /**
     * Swapped as a whole, so a reader sees either the previous resolution or the new one, never a
     * mix.
     */
    private volatile AgentExitInfo agentExitInfo = new AgentExitInfo();
    private volatile int maxBackends = DEFAULT_MAX_BACKENDS;
    private volatile String overflowBackendId;

    @Inject
    public ExitCallRegistry(EventHandler eventHandler, AgentEventChannel agentEventChannel, IConfigManager configManager,
                            BTOverflowCounter overflowCounter)
    {
        this.eventHandler = eventHandler;
        this.agentEventChannel = agentEventChannel;
        this.configManager = configManager;
        this.overflowCounter = overflowCounter;
    }

    /**
     * The registered backend for the info: resolved first, then unresolved; null when the backend
     * is not registered (yet).
     */
    public AExitComponent getBackendCallID(ExitCallInfo info)
    {
        if (info == null)
        {
            return null;
        }
        // A backend is meant to sit in only one of the two maps; checking resolved first decides
        // any overlap in favour of the component.
        AExitComponent component = resolvedComponentMap.get(info);
        if (component != null)
        {
            return component;
        }
        return unresolvedBackendMap.get(info);
    }

    /**
     * Queues a newly seen backend for registration, or marks it as overflow when the node already
     * has the maximum number of backends.
     */
    public void checkOverflowAndReportDiscoveredBackend(ExitCallInfo info, String name)
    {
        // A backend that is already registered or queued is left alone, so repeated calls queue it
        // once.
        if (info == null || getBackendCallID(info) != null || unregisteredBackends.contains(info))
        {
            return;
        }
        // Example: with the default 300 and 120 queued, 100 unresolved and 80 resolved, known is
        // 300, so the next new backend becomes overflow.
        int known = unregisteredBackends.size() + unresolvedBackendMap.size() + resolvedComponentMap.size();
        if (known >= maxBackends)
        {
            // The info is not stored, so every later call for it checks again and queues it once
            // the count drops below the limit. Before the overflow backend is registered, the id
            // passed here is null.
            info.markOverflow(overflowBackendId);
            if (logger.isDebugEnabled())
            {
                logger.debug("Backend limit [" + maxBackends + "] reached, backend " + name + " is counted as overflow");
            }
            return;
        }
        unregisteredBackends.add(info);
        if (logger.isDebugEnabled())
        {
            logger.debug("Discovered backend " + name + ", queued for registration");
        }
    }

    /**
     * The live set, not a copy; changes by the caller change the queue.
     */
    public Set<ExitCallInfo> getUnregisteredBackendMap()
    {
        return unregisteredBackends;
    }

    public boolean hasBackendsToRegister()
    {
        return !unregisteredBackends.isEmpty();
    }

    /**
     * The backends to send in the next registration round.
     */
    public List<ExitCallInfo> getBackendsToRegister()
    {
        // A copy, so the round can iterate it while discovery keeps adding.
        return new ArrayList<ExitCallInfo>(unregisteredBackends);
    }

    /**
     * Records the controller's answer for a queued backend. A component id (resolved backend) makes
     * it resolved right away; otherwise it reports under its backend id until resolution.
     */
    public void onBackendRegistered(ExitCallInfo info, long backendId, String componentId, boolean componentIsForeignAppId)
    {
        // Taken off the queue before the maps change, so the backend is never both queued and
        // registered.
        unregisteredBackends.remove(info);
        // A resolution that came in before this answer already holds a tracker for the id; using
        // it avoids waiting for the next resolution.
        ExitTracker tracker = componentId == null ? agentExitInfo.getExitIdVsExitTracker().get(new ADLong(backendId)) : null;
        if (componentId == null && tracker != null && tracker.getComponentId() != null)
        {
            componentId = String.valueOf(tracker.getComponentId().get());
            componentIsForeignAppId = tracker.isComponentIdIsAnAppId();
        }
        if (componentId != null)
        {
            // Removing from the other map keeps the backend in exactly one of the two.
            unresolvedBackendMap.remove(info);
            resolvedComponentMap.put(info, AExitComponent.resolved(backendId, componentId, componentIsForeignAppId));
        }
        else
        {
            resolvedComponentMap.remove(info);
            unresolvedBackendMap.put(info, AExitComponent.unresolved(backendId));
        }
    }

    /**
     * The id of the backend that overflowing backends are counted under, once it is registered.
     */
    public void setOverflowBackendId(String overflowBackendId)
    {
        this.overflowBackendId = overflowBackendId;
    }

    /**
     * No bounds check; at 0 or below every new backend is counted as overflow.
     */
    public void setMaxBackends(int maxBackends)
    {
        this.maxBackends = maxBackends;
    }

    public Map<ExitCallInfo, AExitComponent> getUnresolvedBackendMap()
    {
        return unresolvedBackendMap;
    }

    public Map<ExitCallInfo, AExitComponent> getResolvedComponentMap()
    {
        return resolvedComponentMap;
    }

    /**
     * Backends the last resolution moved from resolved back to unresolved; the proxy tells its
     * native agents about them.
     */
    public Map<ExitCallInfo, AExitComponent> getExitCallVsComponentFromResolvedToUnresolved()
    {
        return resolvedToUnresolved;
    }

    /**
     * The component a backend resolves to under the current resolution, or null when it is
     * unresolved. A backend resolved to a federated account answers with its component too.
     */
    public String getComponentId(ADLong backendId)
    {
        if (backendId == null)
        {
            return null;
        }
        ExitTracker tracker = agentExitInfo.getExitIdVsExitTracker().get(backendId);
        if (tracker == null || tracker.getComponentId() == null)
        {
            return null;
        }
        return String.valueOf(tracker.getComponentId().get());
    }

    public ExitTracker getExitTracker(ADLong exitId)
    {
        return exitId == null ? null : agentExitInfo.getExitIdVsExitTracker().get(exitId);
    }

    public AgentExitInfo getAgentExitInfo()
    {
        return agentExitInfo;
    }

    /**
     * Applies a new resolution: registered backends whose id now has a tracker become resolved to
     * its component, resolved ones without a tracker go back to unresolved, deleted ones are
     * forgotten (and will be discovered again).
     */
    public synchronized void setAgentExitInfo(AgentExitInfo newInfo)
    {
        if (newInfo == null)
        {
            return;
        }
        this.agentExitInfo = newInfo;
        // Holds only the moves of this resolution.
        resolvedToUnresolved.clear();
        Set<Long> deleted = newInfo.getDeletedBackends();

        // Unresolved entries are walked first. An entry moved to resolved here may or may not be
        // reached by the second loop's weakly consistent iterator; if it is, it matches its
        // tracker and stays unchanged.
        for (Iterator<Map.Entry<ExitCallInfo, AExitComponent>> it = unresolvedBackendMap.entrySet().iterator(); it.hasNext(); )
        {
            Map.Entry<ExitCallInfo, AExitComponent> e = it.next();
            long backendId = e.getValue().getBackendId().get();
            if (deleted.contains(backendId))
            {
                it.remove();
                continue;
            }
            ExitTracker tracker = newInfo.getExitIdVsExitTracker().get(e.getValue().getBackendId());
            if (tracker != null && tracker.getComponentId() != null)
            {
                it.remove();
                resolvedComponentMap.put(e.getKey(), AExitComponent.resolved(backendId,
                        String.valueOf(tracker.getComponentId().get()), tracker.isComponentIdIsAnAppId()));
                // A resolved backend no longer needs a self resolution.
                pendingSelfBackendResolutions.remove(backendId);
            }
        }
        for (Iterator<Map.Entry<ExitCallInfo, AExitComponent>> it = resolvedComponentMap.entrySet().iterator(); it.hasNext(); )
        {
            Map.Entry<ExitCallInfo, AExitComponent> e = it.next();
            long backendId = e.getValue().getBackendId().get();
            if (deleted.contains(backendId))
            {
                it.remove();
                continue;
            }
            // A missing tracker or a tracker without a component moves the backend back to
            // unresolved.
            ExitTracker tracker = newInfo.getExitIdVsExitTracker().get(e.getValue().getBackendId());
            if (tracker == null || tracker.getComponentId() == null)
            {
                it.remove();
                AExitComponent unresolved = AExitComponent.unresolved(backendId);
                unresolvedBackendMap.put(e.getKey(), unresolved);
                resolvedToUnresolved.put(e.getKey(), unresolved);
            }
            else
            {
                String componentId = String.valueOf(tracker.getComponentId().get());
                // Replaced only when the component or the app id flag changed. setValue on a
                // ConcurrentHashMap entry writes through to the map.
                if (!componentId.equals(e.getValue().getComponentIdString())
                        || tracker.isComponentIdIsAnAppId() != e.getValue().isComponentIsAForeignAppId())
                {
                    e.setValue(AExitComponent.resolved(backendId, componentId, tracker.isComponentIdIsAnAppId()));
                }
            }
        }
    }

    /**
     * This node received a call over the given (unresolved) backend: ask the controller to resolve
     * it to this node's tier, unless that is already pending.
     */
    public void reportSelfAsBackendTarget(long backendId)
    {
        // A linear scan over the resolved backends, at most maxBackends of them. Adding an id that
        // is already pending changes nothing.
        if (isBackendResolved(backendId))
        {
            return;
        }
        pendingSelfBackendResolutions.add(backendId);
    }

    /**
     * Like reportSelfAsBackendTarget, also for a backend that is resolved elsewhere.
     */
    public void reportSelfAsBackendTargetForced(long backendId)
    {
        pendingSelfBackendResolutions.add(backendId);
    }

    public void reportSelfAsFederatedBackendTargetForced(long backendId, String accountGuid, String appId)
    {
        // One pending federated request per backend; a later call replaces the account and app
        // pair.
        pendingSelfFederatedBackendResolutions.put(backendId, new String[]{accountGuid, appId});
    }

    public boolean isAlreadyPendingSelfBackendResolution(ADLong backendId)
    {
        return backendId != null && pendingSelfBackendResolutions.contains(backendId.get());
    }

    public boolean isAlreadyPendingSelfFederatedBackendResolution(ADLong backendId, String accountGuid, String appId)
    {
        if (backendId == null)
        {
            return false;
        }
        String[] pending = pendingSelfFederatedBackendResolutions.get(backendId.get());
        // Both the account guid and the app id must match, with null matching only null.
        return pending != null && eq(pending[0], accountGuid) && eq(pending[1], appId);
    }

    private static boolean eq(String a, String b)
    {
        return a == null ? b == null : a.equals(b);
    }

    /**
     * False while the last attempt for this backend is younger than the retry interval.
     */
    public boolean isOkayToResolveBackend(ADLong backendId)
    {
        if (backendId == null)
        {
            return false;
        }
        Long last = lastResolveAttempt.get(backendId.get());
        return last == null || System.currentTimeMillis() - last >= RESOLVE_ATTEMPT_INTERVAL_MS;
    }

    public void markExitResolveAttempt(ADLong backendId)
    {
        if (backendId != null)
        {
            lastResolveAttempt.put(backendId.get(), System.currentTimeMillis());
        }
    }

    public Set<Long> getPendingSelfBackendResolutions()
    {
        return pendingSelfBackendResolutions;
    }

    public Map<Long, String[]> getPendingSelfFederatedBackendResolutions()
    {
        return pendingSelfFederatedBackendResolutions;
    }

    /**
     * Called once a registration round sent the pending self resolutions.
     */
    public void clearPendingSelfResolutions()
    {
        // The federated requests are cleared too, in the same step.
        pendingSelfBackendResolutions.clear();
        pendingSelfFederatedBackendResolutions.clear();
    }

    private boolean isBackendResolved(long backendId)
    {
        for (AExitComponent c : resolvedComponentMap.values())
        {
            if (c.getBackendId().get() == backendId)
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Forgets every backend; they are discovered and registered again after a hot enable.
     */
    public synchronized void hotDisable()
    {
        // Synchronized with setAgentExitInfo, so a resolution is never applied over half-cleared
        // maps.
        unregisteredBackends.clear();
        unresolvedBackendMap.clear();
        resolvedComponentMap.clear();
        resolvedToUnresolved.clear();
        pendingSelfBackendResolutions.clear();
        pendingSelfFederatedBackendResolutions.clear();
        lastResolveAttempt.clear();
        // An empty resolution, so getComponentId and getExitTracker return null until the
        // controller sends the next one.
        agentExitInfo = new AgentExitInfo();
    }
}

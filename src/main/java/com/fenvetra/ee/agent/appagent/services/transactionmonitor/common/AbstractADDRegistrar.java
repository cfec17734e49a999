package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.add.ADDRegistrationChannel;
import com.fenvetra.ee.agent.commonservices.eventgeneration.EventGenerationService;
import com.fenvetra.ee.agent.configuration.spi.IAgentSchedulerManager;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.constants.EventType;
import com.fenvetra.ee.controller.api.constants.NotificationSeverity;
import com.fenvetra.ee.controller.api.dto.ApplicationDiagnosticData;
import com.fenvetra.ee.events.AgentEventData;
import com.fenvetra.ee.util.collections.ADDRegistrationResponse;
import com.fenvetra.ee.util.javaspecific.threads.IAgentRunnable;
import com.fenvetra.ee.util.spi.AgentTimeUnit;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Base of the registrars of application diagnostic data (service endpoints, async tasks...): an
 * ADD is looked up by its unique key; an unknown one is queued and registered with the controller
 * by a periodic task, which records the ids the controller gives. At most maxAllowed ADDs are
 * registered or queued; past that the limit is reached, nothing more is queued and an event is
 * sent (at most once per event period).
 */
public abstract class AbstractADDRegistrar
{
    /**
     * The channel may be null; registerPending then sends nothing and every ADD stays queued.
     */
    private final ADDRegistrationChannel registrationChannel;
    private final EventGenerationService eventService;
    private final IADLogger logger;
    private final IADLogger failureLogger;
    private volatile int maxAllowedADDRegistrationRequests;
    private final int eventPeriodSecs;

    /**
     * Unique key to the id the controller gave. Together with pending, its size counts against the
     * limit.
     */
    private final Map<String, Long> registeredIds = new ConcurrentHashMap<String, Long>();
    private final Map<String, ADDRegistrationInfo> pending = new ConcurrentHashMap<String, ADDRegistrationInfo>();
    /**
     * Unique key to the number of rounds in a row it stayed queued. A successful registration
     * removes the entry.
     */
    private final Map<String, Integer> failures = new ConcurrentHashMap<String, Integer>();
    /**
     * Keys the controller refused because of its own limit. These are never queued again until
     * unregisterId or onHotDisable removes them.
     */
    private final Map<String, Boolean> controllerLimited = new ConcurrentHashMap<String, Boolean>();
    private volatile boolean reachedLimit;
    private volatile long lastLimitEventTime;

    protected AbstractADDRegistrar(ADDRegistrationChannel registrationChannel, EventGenerationService eventService, IADLogger logger,
                                   IADLogger failureLogger, Integer maxAllowed, int registrationInitialDelaySecs,
                                   int registrationPeriodSecs, int failureLoggerInitialDelaySecs, int failureLoggerPeriodSecs,
                                   int limitReachedEventPeriodSecs, IAgentSchedulerManager schedulerManager)
    {
        this.registrationChannel = registrationChannel;
        this.eventService = eventService;
        this.logger = logger;
        this.failureLogger = failureLogger;
        // A null maximum means no limit.
        this.maxAllowedADDRegistrationRequests = maxAllowed == null ? Integer.MAX_VALUE : maxAllowed.intValue();
        this.eventPeriodSecs = limitReachedEventPeriodSecs;
        // Without a scheduler no task runs, so queued ADDs are sent only when registerPending is
        // called directly.
        if (schedulerManager != null && schedulerManager.getAgentGlobalScheduler() != null)
        {
            schedulerManager.getAgentGlobalScheduler().scheduleWithFixedDelay(new IAgentRunnable()
            {
                public void run()
                {
                    registerPending();
                }
            }, registrationInitialDelaySecs, registrationPeriodSecs, AgentTimeUnit.SECONDS);
            schedulerManager.getAgentGlobalScheduler().scheduleWithFixedDelay(new IAgentRunnable()
            {
                public void run()
                {
                    logFailures();
                }
            }, failureLoggerInitialDelaySecs, failureLoggerPeriodSecs, AgentTimeUnit.SECONDS);
        }
    }

    protected abstract ApplicationDiagnosticData createApplicationDiagnosticData(ADDRegistrationChannel registrationChannel,
                                                                                 String uniqueKey, String addName, String addSummary,
                                                                                 Map<String, String> metaInfoProperties);

    protected abstract EventType getLimitReachedEventType();

    /**
     * The controller's id of the ADD, or null while it is queued (or refused because the limit is
     * reached, see isReachedLimit).
     */
    public Long getRegisteredIdOrQueueForRegistration(ADDRegistrationInfo info)
    {
        if (info == null || info.getUniqueKey() == null)
        {
            return null;
        }
        Long id = registeredIds.get(info.getUniqueKey());
        if (id != null)
        {
            return id;
        }
        // Already queued: it waits for the next round and is not counted a second time.
        if (pending.containsKey(info.getUniqueKey()))
        {
            return null;
        }
        // The controller refused this key, so it is not queued again and the limit flag is set.
        if (controllerLimited.containsKey(info.getUniqueKey()))
        {
            reachedLimit = true;
            return null;
        }
        // Registered plus queued ADDs count against the limit, while controller-refused keys do
        // not. With a maximum of 3, 2 registered and 1 queued, a fourth new key is refused.
        if (registeredIds.size() + pending.size() >= maxAllowedADDRegistrationRequests)
        {
            reachedLimit = true;
            sendLimitReachedEventIfDue();
            return null;
        }
        // A key that fits under the limit clears the flag.
        reachedLimit = false;
        pending.put(info.getUniqueKey(), info);
        return null;
    }

    /**
     * Forgets a registered or queued ADD, freeing its place under the limit.
     */
    public void unregisterId(ADDRegistrationInfo info)
    {
        if (info == null || info.getUniqueKey() == null)
        {
            return;
        }
        // Removes the key from all three maps, so a later lookup can queue it again.
        registeredIds.remove(info.getUniqueKey());
        pending.remove(info.getUniqueKey());
        controllerLimited.remove(info.getUniqueKey());
        reachedLimit = false;
    }

    public boolean isReachedLimit()
    {
        return reachedLimit;
    }

    public void setMaxAllowedADDRegistrationRequests(int maxAllowedADDRegistrationRequests)
    {
        this.maxAllowedADDRegistrationRequests = maxAllowedADDRegistrationRequests;
    }

    public int getMaxAllowedADDRegistrationRequests()
    {
        return maxAllowedADDRegistrationRequests;
    }

    /**
     * Sends the queued ADDs to the controller and records the ids it returns; ADDs it did not
     * register stay queued and count as a failure.
     */
    public void registerPending()
    {
        // With nothing queued or no channel, the round ends without changing the failure counts.
        if (pending.isEmpty() || registrationChannel == null)
        {
            return;
        }
        List<ApplicationDiagnosticData> toRegister = new ArrayList<ApplicationDiagnosticData>();
        for (ADDRegistrationInfo info : pending.values())
        {
            toRegister.add(createApplicationDiagnosticData(registrationChannel, info.getUniqueKey(), info.getName(), info.getSummary(),
                    info.getMetaInfoProperties()));
        }
        ADDRegistrationResponse response = registrationChannel.registerWithController(toRegister, logger);
        // A missing response or id map ends the round early: no ids are recorded and no failure
        // counts are raised.
        if (response == null || response.getVerifiedRegisteredADDs() == null)
        {
            return;
        }
        for (Map.Entry<String, Long> e : response.getVerifiedRegisteredADDs().entrySet())
        {
            // Only a non-null id whose key is still queued is recorded. A key unregistered during
            // the round is not added back.
            if (e.getValue() != null && pending.remove(e.getKey()) != null)
            {
                registeredIds.put(e.getKey(), e.getValue());
                failures.remove(e.getKey());
            }
        }
        // Refused keys leave the queue and are remembered, so later lookups do not queue them
        // again.
        if (response.getControllerLimitedADDKeys() != null)
        {
            for (String key : response.getControllerLimitedADDKeys())
            {
                pending.remove(key);
                controllerLimited.put(key, Boolean.TRUE);
                reachedLimit = true;
            }
        }
        // Whatever is still queued failed this round. After three such rounds its count is 3.
        for (String key : pending.keySet())
        {
            Integer count = failures.get(key);
            failures.put(key, count == null ? 1 : count + 1);
        }
    }

    private void logFailures()
    {
        if (failures.isEmpty() || failureLogger == null)
        {
            return;
        }
        // Only the keys are logged, not their counts.
        failureLogger.warn("Application diagnostic data not registered yet: " + failures.keySet());
    }

    private void sendLimitReachedEventIfDue()
    {
        long now = System.currentTimeMillis();
        // lastLimitEventTime starts at 0, so the first event goes out at once. With a 300 s
        // period, later events are at least 300000 ms apart. Without an event service, the info
        // log line is skipped as well.
        if (eventService == null || now - lastLimitEventTime < eventPeriodSecs * 1000L)
        {
            return;
        }
        lastLimitEventTime = now;
        String message = "Limit of " + maxAllowedADDRegistrationRequests + " registrations reached for " + getClass().getSimpleName();
        logger.info(message);
        eventService.addApplicationEvent(new AgentEventData(now, NotificationSeverity.WARN, getLimitReachedEventType(), null, message));
    }

    /** Forgets all registrations; they are made again after a hot enable. */
    public void onHotDisable()
    {
        // All four maps are emptied, so every ADD is looked up and queued again after re-enabling.
        registeredIds.clear();
        pending.clear();
        controllerLimited.clear();
        failures.clear();
        reachedLimit = false;
    }

    public void onHotEnable()
    {
        // Only the flag is reset. Registrations come back as lookups queue them.
        reachedLimit = false;
    }
}

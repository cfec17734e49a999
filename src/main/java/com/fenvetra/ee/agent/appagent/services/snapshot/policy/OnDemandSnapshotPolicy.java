package com.fenvetra.ee.agent.appagent.services.snapshot.policy;

import com.fenvetra.ee.agent.appagent.kernel.nonboot.spi.IServiceConfigListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.IServicePropertyListener;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.DevModeConfig;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotPolicy;
import com.fenvetra.ee.rest.controller.request.BTConfigurations;
import com.fenvetra.ee.rest.controller.request.spi.IAppAgentConfigurationRequest;
import com.fenvetra.ee.util.string.StringOperations;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Snapshots every request of the BTs a user asked for: BTs with a manual diagnostic session
 * started from the controller (their session GUID goes with the snapshots), BTs the controller
 * listed for on-demand collection, the BTs named by the "on-demand-snapshots" property ("true"
 * for all, else comma separated BT ids), and every request in development mode.
 */
public class OnDemandSnapshotPolicy implements ISnapshotPolicy, IServicePropertyListener, IServiceConfigListener
{
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.snapshot.OnDemandSnapshotPolicy");

    private final DevModeConfig devModeConfig;
    private volatile boolean forceAll;
    /**
     * Each set or map is built in full and only then assigned, and none is changed after
     * assignment, so request threads read them without locking and never see a half-filled one.
     */
    private volatile Set<Long> forcedBTs = Collections.emptySet();
    private volatile Set<Long> onDemandBTs = Collections.emptySet();
    private volatile Map<Long, String> diagnosticSessions = Collections.emptyMap();

    public OnDemandSnapshotPolicy(String forceOnDemand, DevModeConfig devModeConfig)
    {
        this.devModeConfig = devModeConfig;
        setForceOnDemand(forceOnDemand);
    }

    /**
     * A null or empty value clears both the all flag and the BT list. "true" in any case, with
     * spaces, selects every BT. Otherwise each comma-separated token is parsed, and only positive
     * ids are kept: "12, 0,7" gives {12, 7}.
     */
    private void setForceOnDemand(String value)
    {
        boolean all = false;
        Set<Long> ids = new HashSet<Long>();
        if (!StringOperations.isEmpty(value))
        {
            if ("true".equalsIgnoreCase(value.trim()))
            {
                all = true;
            }
            else
            {
                for (String token : value.split(","))
                {
                    long id = StringOperations.safeParseLong(token.trim());
                    if (id > 0)
                    {
                        ids.add(id);
                    }
                }
            }
        }
        forceAll = all;
        forcedBTs = ids;
    }

    @Override
    public void configure(BTConfigurations globalSnapshotConfig)
    {
        // sessions come with the on-demand configuration
    }

    @Override
    public SnapshotPolicy getName()
    {
        return SnapshotPolicy.ON_DEMAND;
    }

    public String getDiagSessionGUIDForBT(long btId)
    {
        return diagnosticSessions.get(btId);
    }

    @Override
    public SnapshotTrigger startSnapshot(ICurrentTransactionContext currentTransactionContext, long transactionId)
    {
        // The diagnostic session is checked first so that a BT that is both in a session and
        // forced still reports the session GUID and its message. The transaction id is the key
        // into the session map.
        String session = diagnosticSessions.get(transactionId);
        if (session != null)
        {
            return new SnapshotTrigger(true, SnapshotMessageGenerator.getMessageForDiagnosticSession(session),
                    SnapshotPolicy.ON_DEMAND, session, null);
        }
        // Development mode is read from the request's context, per request.
        if (forceAll || forcedBTs.contains(transactionId) || onDemandBTs.contains(transactionId)
                || currentTransactionContext.isDevModeEnabled())
        {
            return new SnapshotTrigger(true, "On demand");
        }
        return SnapshotTrigger.EMPTY_TRIGGER;
    }

    @Override
    public void servicePropertyChanged(String serviceName, String propertyName, String newPropertyValue)
    {
        // Every property change delivered here is taken as the new on-demand value. The property
        // name is only logged.
        logger.info("Setting " + propertyName + " to [" + newPropertyValue + "]");
        setForceOnDemand(newPropertyValue);
    }

    /**
     * The controller's current manual sessions (BT id to session data whose first element is the
     * session GUID) and on-demand BTs replace the earlier ones.
     */
    public void serviceConfigChanged(IAppAgentConfigurationRequest serviceConfigData)
    {
        Map<Long, String> sessions = new HashMap<Long, String>();
        Map<Long, Object[]> configured = serviceConfigData.getOnDemandDiagnosticSessions();
        if (configured != null)
        {
            for (Map.Entry<Long, Object[]> entry : configured.entrySet())
            {
                Object[] data = entry.getValue();
                // An entry is skipped if its key is null, its data is null or empty, or its first
                // element is null. The GUID is the text form of that first element.
                if (entry.getKey() != null && data != null && data.length > 0 && data[0] != null)
                {
                    sessions.put(entry.getKey(), String.valueOf(data[0]));
                }
            }
        }
        diagnosticSessions = sessions;
        Collection<Long> bts = serviceConfigData.getBTIDsForOnDemandSnapshotCollection();
        // A null collection clears the on-demand BTs. Otherwise the ids are copied into a new set.
        onDemandBTs = bts == null ? Collections.<Long>emptySet() : new HashSet<Long>(bts);
    }

    public void updateAppAgentConfigurationRequest(IAppAgentConfigurationRequest appAgentConfigurationRequest)
    {
    }
}

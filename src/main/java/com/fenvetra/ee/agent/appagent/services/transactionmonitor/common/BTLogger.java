package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.kernel.spi.IAgentEnvironment;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTLogger;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Writes the BT log ("com.fenvetra.BusinessTransactions"): each BT is logged once when first
 * identified and once when dropped, until it is registered; registration clears the name so a BT
 * that reappears after being removed is logged again.
 */
@Singleton
public class BTLogger implements IBTLogger
{
    static final String LOGGER_NAME = "com.fenvetra.BusinessTransactions";

    /**
     * Volatile, so the logger re-created by initialize is seen by every thread.
     */
    private static volatile IADLogger btLog = ADLoggerFactory.getLogger(LOGGER_NAME);

    private final Set<String> identified = newSet();
    private final Set<String> dropped = newSet();

    @Inject
    public BTLogger()
    {
    }

    private static Set<String> newSet()
    {
        // Backed by a ConcurrentHashMap, so add returns true to only one of several concurrent
        // callers, and removal while iterating does not throw.
        return java.util.Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    }

    /**
     * Re-creates the BT log once the agent's logging is set up.
     */
    public static void initialize(IAgentEnvironment agentEnvironment)
    {
        btLog = ADLoggerFactory.getLogger(LOGGER_NAME);
        // The debug line needs a debug level. A null environment logs null as the directory.
        if (btLog.isDebugEnabled())
        {
            btLog.debug("BT log initialized, logs in " + (agentEnvironment == null ? null : agentEnvironment.getLogsDir()));
        }
    }

    private static String key(String btName, String entryPointType)
    {
        // Type first, then name. For example, type SERVLET and name /checkout give
        // "SERVLET:/checkout".
        return entryPointType + ":" + btName;
    }

    @Override
    public void logBtIdentified(String btName, String entryPointType, boolean isCustomBT)
    {
        // add returns false once the key is present, so each BT is logged as identified only once.
        if (identified.add(key(btName, entryPointType)))
        {
            btLog.info("Identified " + (isCustomBT ? "custom" : "discovered") + " business transaction [" + btName
                    + "] of type [" + entryPointType + "]");
        }
    }

    @Override
    public void logDroppedBT(String btName, String entryPointType, boolean isCustomBT, boolean limitReached)
    {
        // Same once-only rule as identified, tracked in its own set, so a BT can be logged both
        // identified and dropped.
        if (dropped.add(key(btName, entryPointType)))
        {
            btLog.info("Dropped " + (isCustomBT ? "custom" : "discovered") + " business transaction [" + btName + "] of type ["
                    + entryPointType + "]: " + (limitReached ? "business transaction limit reached" : "business transaction lockdown"));
        }
    }

    /**
     * Forgets registered names (in any entry point type), so they are logged again if they come
     * back after being removed.
     */
    @Override
    public void clearRegisteredNames(List<String> registeredNames)
    {
        if (registeredNames == null)
        {
            return;
        }
        for (String name : registeredNames)
        {
            // Matching on the suffix removes the name under every entry point type. "/checkout"
            // removes both "SERVLET:/checkout" and "POJO:/checkout".
            String suffix = ":" + name;
            for (String k : identified)
            {
                if (k.endsWith(suffix))
                {
                    identified.remove(k);
                }
            }
            for (String k : dropped)
            {
                if (k.endsWith(suffix))
                {
                    dropped.remove(k);
                }
            }
        }
    }
}

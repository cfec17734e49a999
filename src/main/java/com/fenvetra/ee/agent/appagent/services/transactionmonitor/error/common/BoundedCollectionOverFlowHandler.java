package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IAgentEventDataHandler;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.spi.AgentInternalError;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Told when one of the agent's bounded collections refuses an element because its limit is
 * reached. Each limit is reported once (until reset): as an agent internal error counted under
 * "Bounded collection limit reached", and as an agent error event naming the service and limit.
 */
public class BoundedCollectionOverFlowHandler
{
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.error.BoundedCollectionOverFlowHandler");

    public static final String OVERFLOW_ERROR_NAME = "Bounded collection limit reached";
    public static final String EVENT_SUB_TYPE = "AGENT_COLLECTION_LIMIT_REACHED";

    private final ErrorMonitor errorMonitor;
    private final IAgentEventDataHandler agentEventDataHandler;
    private final Set<String> reportedLimits = ConcurrentHashMap.newKeySet();

    public BoundedCollectionOverFlowHandler(ErrorMonitor errorMonitor, IAgentEventDataHandler agentEventDataHandler)
    {
        this.errorMonitor = errorMonitor;
        this.agentEventDataHandler = agentEventDataHandler;
    }

    /**
     * @param serviceName the service owning the collection
     * @param limitName the name of the collection's limit
     * @param limit the limit that was reached
     */
    public void onBoundsExceeded(String serviceName, String limitName, int limit)
    {
        // The limit value is not part of the key, so the same collection reaching a changed limit
        // is not reported again. Example key:
        // "TransactionMonitoringService/ErrorProcessor-errorsToProcessQueue-limit".
        String key = serviceName + "/" + limitName;
        // The set's add is atomic, so when threads race on one limit only one of them reports it.
        if (!reportedLimits.add(key))
        {
            return;
        }
        String summary = "Limit " + limitName + " (" + limit + ") of " + serviceName + " reached";
        logger.warn(summary);
        // The key is recorded and the warning logged before this check. A limit reached while
        // reporting is off is therefore not reported once reporting is turned on, until reset.
        if (!BoundedOverflowErrorConfig.isReportOverflow())
        {
            return;
        }
        // Either sink may be absent, and each is skipped on its own.
        if (errorMonitor != null)
        {
            errorMonitor.reportError(new AgentInternalError(OVERFLOW_ERROR_NAME, summary));
        }
        if (agentEventDataHandler != null)
        {
            Map<String, String> details = new HashMap<String, String>();
            details.put("service", serviceName);
            details.put("limit-name", limitName);
            details.put("limit", String.valueOf(limit));
            agentEventDataHandler.onErrorAgentEvent(EVENT_SUB_TYPE, details, summary);
        }
    }

    /**
     * Lets every limit be reported again.
     */
    public void reset()
    {
        reportedLimits.clear();
    }
}

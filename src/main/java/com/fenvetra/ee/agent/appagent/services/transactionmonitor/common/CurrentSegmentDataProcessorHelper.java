/*
 * Builds the per-segment data that the transaction monitor reports for a business transaction.
 * addToCurrentSegmentData is the entry point: it creates a CurrentSegmentData, attaches data
 * gatherers through addDataGatherers, copies timing, thread, error and endpoint details from the
 * transaction context, and may add a summary line. Gatherers are built once per context by
 * createAndRunDataGatherers and then cached on that context. The static policy-name table is
 * filled once at class load and only read afterwards, when summaries are built.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.kernel.AgentDelegateFactory;
import com.fenvetra.ee.agent.appagent.services.ThreadLocalManager;
import com.fenvetra.ee.agent.appagent.services.analytics.IAnalyticsCollector;
import com.fenvetra.ee.agent.appagent.services.snapshot.Snapshot;
import com.fenvetra.ee.agent.appagent.services.snapshot.nonboot.spi.ITransactionSnapshotService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.DataGathererConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.xml.TransactionConfigChannel;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.diagnostics.userdata.HTTPDataGatherer;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.diagnostics.userdata.SQLDataGatherer;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.diagnostics.userdata.WebServiceDataGatherer;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.ServletRequest;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.AgentBusinessTransaction;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentRequestContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.SOAPPayload;
import com.fenvetra.ee.agent.util.collection.AgentCollectionHelper;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;
import com.fenvetra.ee.agent.util.thread.ThreadUtil;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.RequestUserExperience;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotPolicy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class CurrentSegmentDataProcessorHelper
{
    /**
     * Maps each SnapshotPolicy's toString value to the label shown in segment summaries. It is
     * filled in the static block and never written again, so sharing it across threads only
     * involves reads.
     */
    private static final Map<String, String> SNAPSHOT_POLICY_DISPLAY_NAME = new HashMap<String, String>();
    private static final IADLogger logger;

    static
    {
        SNAPSHOT_POLICY_DISPLAY_NAME.put(SnapshotPolicy.SLA_FAILURE.toString(), "SLA Failure");
        SNAPSHOT_POLICY_DISPLAY_NAME.put(SnapshotPolicy.TIME_SAMPLING.toString(), "Time Scheduling");
        SNAPSHOT_POLICY_DISPLAY_NAME.put(SnapshotPolicy.ERROR_SAMPLING.toString(), "Error");
        SNAPSHOT_POLICY_DISPLAY_NAME.put(SnapshotPolicy.STALL_SAMPLING.toString(), "Stall");
        SNAPSHOT_POLICY_DISPLAY_NAME.put(SnapshotPolicy.OCCURRENCE_SAMPLING.toString(), "Occurrence Scheduling");
        SNAPSHOT_POLICY_DISPLAY_NAME.put(SnapshotPolicy.ON_DEMAND.toString(), "Manual Diagnostic Session");
        SNAPSHOT_POLICY_DISPLAY_NAME.put(SnapshotPolicy.HOTSPOT.toString(), "Slow Request");
        SNAPSHOT_POLICY_DISPLAY_NAME.put(SnapshotPolicy.HOTSPOT_LEARN.toString(), "Transaction Startup");
        SNAPSHOT_POLICY_DISPLAY_NAME.put(SnapshotPolicy.APPLICATION_STARTUP.toString(), "Application Startup");
        SNAPSHOT_POLICY_DISPLAY_NAME.put(SnapshotPolicy.SLOW_DIAGNOSTIC_SESSION.toString(), "Slow Diagnostic");
        SNAPSHOT_POLICY_DISPLAY_NAME.put(SnapshotPolicy.ERROR_DIAGNOSTIC_SESSION.toString(), "Error Diagnostic");
        SNAPSHOT_POLICY_DISPLAY_NAME.put(SnapshotPolicy.POLICY_FAILURE_DIAGNOSTIC_SESSION.toString(), "Policy Failure Diagnostic");
        SNAPSHOT_POLICY_DISPLAY_NAME.put(SnapshotPolicy.DIAGNOSTIC_SESSION.toString(), "Diagnostic");
        SNAPSHOT_POLICY_DISPLAY_NAME.put(SnapshotPolicy.INFLIGHT_SLOW_SESSION.toString(), "Inflight Slow");
        SNAPSHOT_POLICY_DISPLAY_NAME.put(SnapshotPolicy.CONTINUING.toString(), "Continuing");

        logger = ADLoggerFactory.getLogger("com.fenvetra.tm.CurrentSegmentDataProcessorHelper");
    }

    /**
     * All four fields are set once by the injected constructor and shared by every call on this
     * singleton.
     */
    private TransactionConfigChannel configurationChannel;
    private ThreadLocalManager tlm;
    private AnalyticsConfigState analyticsConfigState;
    private SensitiveDataScrubber scrubber;

    @Inject
    public CurrentSegmentDataProcessorHelper(TransactionConfigChannel configChannel, ThreadLocalManager tlm, AnalyticsConfigState analyticsConfigState, SensitiveDataScrubber scrubber){
        configurationChannel = configChannel;
        this.tlm = tlm;
        this.analyticsConfigState = analyticsConfigState;
        this.scrubber = scrubber;
    }

    @SuppressWarnings("ConstantConditions")
    public List<IRequestDataGatherer> createAndRunDataGatherers(ICurrentTransactionContext currentContext, ICurrentRequestContext requestContext, IAnalyticsCollector analyticsCollector, AgentBusinessTransaction agentBT)
    {
        List<IRequestDataGatherer> segmentGathererList = new ArrayList<IRequestDataGatherer>();
        try
        {
            DataGathererConfiguration gathererConfig = configurationChannel.getDataGathererConfiguration();
            logger.debugParams("DataGathererConfiguration = {}", gathererConfig);
            if (gathererConfig != null)
            {
                // Narrows the configuration to the gatherers that this business transaction refers
                // to.
                DataGathererConfiguration.GathererList gathererList = gathererConfig.getGathererList(agentBT.getDataGatherers());

                // The empty HTTP gatherer stands in when there is no request context, so the HTTP
                // slot is always first in the list.
                HTTPDataGatherer httpGatherer=HTTPDataGatherer.EMPTY_HTTP_GATHERER;
                if (requestContext!=null) {
                    ServletRequest servletRequest = requestContext.getServletRequest();
                    httpGatherer = new HTTPDataGatherer(analyticsConfigState,analyticsCollector, scrubber, currentContext, gathererList.getHttpGatherers(), servletRequest, requestContext.getParamsForStrutsRequest());
                }
                segmentGathererList.add(httpGatherer);
                SQLDataGatherer sqlDataGatherer = addSQLData(currentContext, gathererConfig);
                segmentGathererList.add(sqlDataGatherer);
                logger.debugParams("HttpDataGatherer = {}", httpGatherer);
                logger.debugParams("CurrentRequestContext = {}", requestContext);
                logger.debugParams("CurrentTransactionContext = {}", currentContext);

                if (currentContext != null)
                {
                    IMatchPointPayload payload = currentContext.getOwnerMatchPointPayload();
                    // Only SOAP match-point payloads get a web-service gatherer; other payload
                    // types add nothing.
                    if (payload != null && payload instanceof SOAPPayload)
                    {
                        segmentGathererList.add(new WebServiceDataGatherer((SOAPPayload) payload, scrubber));
                    }
                    addCustomDataGatherers(segmentGathererList, currentContext);
                }
            }
            return segmentGathererList;
        }
        catch (Throwable t)
        {
            logger.warn("error adding data gatherer config...", t);
            return null;
        }
    }

    private void addCustomDataGatherers(List<IRequestDataGatherer> segmentGathererList, ICurrentTransactionContext currentContext) {
        // Custom gatherers are appended in the order the context returns them, after all built-in
        // ones.
        for (IRequestDataGatherer customDataGatherer: currentContext.getCustomDataGatherers()){
            segmentGathererList.add(customDataGatherer);
        }

    }

    private void addDataGatherers(ICurrentTransactionContext currentContext, ICurrentRequestContext requestContext, AgentBusinessTransaction agentBT, CurrentSegmentData csd)
    {
        // The list cached on the context is reused, so gatherers are only created when the context
        // has none yet.
        List<IRequestDataGatherer> segmentGathererList = currentContext.getDataGatherers();
        if (segmentGathererList == null)
        {
            // The analytics collector comes from the thread's BT context, which this call creates
            // if it is not there yet.
            IAnalyticsCollector analyticsCollector = tlm.heavyDutyExtractOrCreateBTContext().getAnalyticsCollector();
            segmentGathererList = createAndRunDataGatherers(currentContext, requestContext, analyticsCollector, agentBT);
            currentContext.setDataGatherers(segmentGathererList);
        }
        // User data is copied from the context together with the gatherers, whether they were just
        // built or reused.
        csd.setDataGatherers(segmentGathererList);
        csd.setUserData(currentContext.getUserData());
    }

    /**
     * This method must be called ONLY when the API curl data needs to fetched
     */
    public HTTPDataGatherer createApiHttpDataGatherer(ICurrentTransactionContext currentContext, ApiHttpNamingContextPayload apiHttpNamingContextPayload) {
        // Unlike createAndRunDataGatherers, this passes the API naming payload where the servlet
        // request would go and null for the struts parameters. It returns null when the context,
        // its transaction, the configuration or the matching gatherer list is absent.
        IAnalyticsCollector analyticsCollector = tlm.heavyDutyExtractOrCreateBTContext().getAnalyticsCollector();
        DataGathererConfiguration gathererConfig = configurationChannel.getDataGathererConfiguration();
        if (currentContext != null && currentContext.getTransaction() != null && gathererConfig != null) {
            DataGathererConfiguration.GathererList gathererList = gathererConfig.getGathererList(currentContext.getTransaction().getDataGatherers());
            if (gathererList == null) {
                return null;
            }
            return new HTTPDataGatherer(analyticsConfigState, analyticsCollector,scrubber, currentContext, gathererList.getHttpGatherers(), apiHttpNamingContextPayload,null);
        }
        return null;
    }

    private static SQLDataGatherer addSQLData(ICurrentTransactionContext currentContext, DataGathererConfiguration gathererConfig)
    {
        if (currentContext.isSnapshotEnabled())
        {
            final Map<String, Map<String, SnapshotExitCall>>[] queriesArr = currentContext.getQueryMaps();
            for (Map<String, Map<String, SnapshotExitCall>> queries : queriesArr)
            {
                if (queries != null)
                {
                    TransactionMonitoringService.getTransactionMonitor().getSnapshotService().addSQLExitCalls(currentContext, queries);
                }
            }
        }
        return new SQLDataGatherer(AgentCollectionHelper.<Map<String, SnapshotExitCall>>emptyList(), gathererConfig.getAllSQLGatherers());
    }

    protected static boolean isQueryTooSmallToBother(ITransactionSnapshotService snapshotService,
                                                     SnapshotExitCall query)
    {
        return (query.getTimeTakenInMillis() < snapshotService.getMinJdbcSummaryTime()) &&
                (query.getCount() < snapshotService.getMinJdbcSummaryCount());
    }

    public CurrentSegmentData addToCurrentSegmentData(ICurrentTransactionContext currentContext, AgentBusinessTransaction agentBT, ICurrentRequestContext currentRequestContext)
    {
        CurrentSegmentData csd = new CurrentSegmentData(agentBT, currentContext.getOrCreateRequestGuid(),
                                                        currentContext.getThresholdCompareResult());
        addDataGatherers(currentContext, currentRequestContext, agentBT, csd);
        csd.setAsync(currentContext.isAsync());
        csd.setCpuTimeTakenNanos(currentContext.getDataHandler().getResourceHandler().getCpuTimeTaken());
        csd.setLocalStartTime(currentContext.getStartTime());
        // Thread ID and name are set only when the agent delegate can resolve an owner thread for
        // the context.
        Thread currentOwnerThread = AgentDelegateFactory.getAgentDelegate().getOwnerThread(currentContext);
        if (currentOwnerThread != null)
        {
            csd.setThreadID(String.valueOf(ThreadUtil.getThreadId(currentOwnerThread)));
            csd.setThreadName(ThreadUtil.getName(currentOwnerThread));
        }
        csd.setErrors(currentContext.getAllSnapshotErrors());
        csd.setSnapshotEnabled(currentContext.isSnapshotEnabled());
        csd.setServiceEndPoints(currentContext.getServiceEndPointIds());
        // Without a user experience, the error is logged with a fresh Throwable to capture the
        // calling stack. The segment is then returned without a user experience or summary.
        if(currentContext.getRequestExperience()==null){
            logger.error("Request user experience is not set for CTC :"+currentContext+", CSD :"+csd,new Throwable());
            return csd;
        }
        csd.setUserExperience(currentContext.getRequestExperience());
        // Do not report response time + stall event. Report only stall event
        if (currentContext.getStallEventMsg() != null) {
            csd.setUserExperience(RequestUserExperience.STALL);
        }
        // The summary depends on the threshold comparison message, so it is only built when a
        // comparison result exists.
        if (currentContext.getThresholdCompareResult() != null)
        {
            csd.setSummary(generateCSDSummary(currentContext));
        }
        return csd;
    }

    private boolean shouldAppendSnapshotReason(String snapshotPolicy)
    {
        return snapshotPolicy.toLowerCase().contains("diagnostic") || snapshotPolicy.equals(SnapshotPolicy.OCCURRENCE_SAMPLING.toString()) || snapshotPolicy.equals(SnapshotPolicy.TIME_SAMPLING.toString());
    }

    private String generateCSDSummary(ICurrentTransactionContext currentContext)
    {
        final StringBuilder sb = new StringBuilder();
        final Snapshot snapshot = currentContext.getSnapshot();

        // Skip reporting policy name for inflight requests. The Snapshot object is set against every CSD of currentContext, so
        // it will result into a noisy summary
        if (snapshot != null && (!snapshot.getPolicy().equals(SnapshotPolicy.INFLIGHT_SLOW_SESSION.toString())))
        {
            if (shouldAppendSnapshotReason(snapshot.getPolicy()))
            {
                sb.append(snapshot.getReason()).append(". ");
            }
            else
            {
                // If a policy has no entry in the table, StringBuilder appends the text "null"
                // here, giving "[null] ".
                sb.append("[").append(getDisplayNameForSnapshotPolicy(snapshot.getPolicy())).append("] ");
            }
        }
        sb.append(currentContext.getThresholdCompareResult().getMessage());
        return sb.toString();
    }

    public static String getDisplayNameForSnapshotPolicy(String policy)
    {
        return SNAPSHOT_POLICY_DISPLAY_NAME.get(policy);
    }

}

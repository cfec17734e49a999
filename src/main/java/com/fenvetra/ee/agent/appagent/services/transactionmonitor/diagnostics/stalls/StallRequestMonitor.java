package com.fenvetra.ee.agent.appagent.services.transactionmonitor.diagnostics.stalls;

import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodeProperty;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.services.snapshot.Snapshot;
import com.fenvetra.ee.agent.appagent.services.snapshot.callstack.RootNode;
import com.fenvetra.ee.agent.appagent.services.snapshot.nonboot.spi.ITransactionSnapshotService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.RequestCounter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ThresholdCompareResult;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.ApplicationMetricReporter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.BTCurrentMinuteThresholds;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.BTPerformanceDataHolder;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.ComponentMetricReporter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.segment.LocalSegmentContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.AgentBusinessTransaction;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTThresholdCalculator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentRequestContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IStaleCtcObserver;
import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.AdvancedAverageMetricAggregator;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.StallConfiguration;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.RequestUserExperience;
import com.fenvetra.ee.util.clock.ClockUtils;
import com.fenvetra.ee.util.javaspecific.collections.ADConcurrentHashMap;
import com.fenvetra.ee.util.javaspecific.collections.ADIterator;
import com.fenvetra.ee.util.javaspecific.threads.IAgentRunnable;

/**
 * This is a background task that monitors
 * inflight requests for stalls and marks them
 * and abandons them.
 *
 * A stall is defined as a condition where a request
 * runs much longer than its normal execution time.
 *
 * The aggregators in BTPerformanceDataHolder keep
 * track of moving averages used to get stddev and avg
 * which are used for calculating the stall threshold.
 *
 * This information is used to compare the current
 * runtime of the transaction with its usual performance
 * and determine whether it is stalled.
 */
public class StallRequestMonitor implements IAgentRunnable {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.StallRequestMonitor");

    private static final boolean DO_ABANDON_CHECK = true;

    private static final int MINIMUM_STALL_EVALUATION_DURATION_MILLIS = 5 * 1000;

    private static final int NO_PERF_DATA_HARD_ABANDON_LIMIT_DEFAULT = 30 * 60;
    // absolute hard limit used when there is not enough performance data
    private volatile int noPerfDataHardAbandonLimit = NO_PERF_DATA_HARD_ABANDON_LIMIT_DEFAULT * 1000;

    private final ADConcurrentHashMap<ICurrentTransactionContext, InflightTransactionInfo> inflightTransactions;
    private final IConfigurationChannel configChannel;
    private final RequestCounter counter, abandonedCounter;
    private final IBTThresholdCalculator thresholdCalculator;
    private final ITransactionSnapshotService snapshotService;

    private final IStaleCtcObserver observer;

    public StallRequestMonitor(ADConcurrentHashMap<ICurrentTransactionContext, InflightTransactionInfo> inflightTransactions,
                               IConfigManager configManager,
                               IBTThresholdCalculator thresholdCalculator,
                               ITransactionSnapshotService snapshotService,
                               IStaleCtcObserver observer) {
        this.inflightTransactions = inflightTransactions;
        this.configChannel = configManager.getIConfigChannel();
        this.counter = RequestCounter.getStallRequestCounter();
        this.abandonedCounter = RequestCounter.getAbandonedRequestCounter();
        this.thresholdCalculator = thresholdCalculator;
        this.snapshotService = snapshotService;
        this.observer = observer;
        configManager.registerConfigPropertyChangeListener(this);
    }

    @NodeProperty(key = "min-transaction-stall-threshold-in-seconds", description = "Minimum threshold for stalling/abandoning transaction requests, in seconds", defaultValue = "1800")
    public void setNewMinStallThreshold(int newMinStallThresholdInSeconds) {
        // Values below NO_PERF_DATA_HARD_ABANDON_LIMIT_DEFAULT are raised to it, so the limit can
        // only be raised, never lowered below 1800 s. For example, 600 becomes 1800 s and is
        // stored as 1800000 ms.
        int newLimit = Math.max(newMinStallThresholdInSeconds, NO_PERF_DATA_HARD_ABANDON_LIMIT_DEFAULT);
        logger.info("Default threshold for stalled requests is now " + newLimit + " seconds");
        noPerfDataHardAbandonLimit = 1000 * newLimit;
    }

    private void checkForStalls() {
        ADIterator<ICurrentTransactionContext> it = inflightTransactions.keySetIterator();
        while (it.hasNext()) {
            ICurrentTransactionContext transactionContext = it.next();
            AgentBusinessTransaction agentBT = transactionContext.getTransaction();

            // Validate this TC did not get reused for a new request sneakily.
            if (agentBT == null || !agentBT.isRegistered()) {
                continue;
            }

            if (logger.isTraceEnabled()) {
                logger.trace("Evaluating stall threshold for BT[" + agentBT.getDisplayName() + "]");
            }

            InflightTransactionInfo inflightInfo = inflightTransactions.get(transactionContext);

            // Verify we can get info. for this transaction (so it still exists!)
            if (inflightInfo == null) {
                continue;
            }

            // Pause time is subtracted, so only running time counts toward a stall. The long
            // difference is cast to int, which assumes the elapsed milliseconds fit in an int.
            int timeElapsed = (int) inflightInfo.getElapsed(ClockUtils.getCurrentTime());

            // Avoid evaluating stalls for requests that have not been running very long
            if (timeElapsed < MINIMUM_STALL_EVALUATION_DURATION_MILLIS) {
                continue;
            }

            ThresholdCompareResult thresholdResult = isStalled(agentBT, timeElapsed);

            if (thresholdResult == null) {
                logger.traceParams("No threshold breach for elapsed time {}", new Object[]{timeElapsed});
                continue;
            }
            transactionContext.setThresholdCompareResult(thresholdResult);

            // Before we abandon the request, we verify whether the thread is still alive. In some cases - particularly with async or multithreaded apps - the marker is removed from the thread too soon (what we refer to as a "false end of business transaction").
            // In those instances we don't actually want to stall or abandon the request.
            boolean isTransactionActive = transactionContext.isActiveTransaction() && inflightInfo.getThread().isAlive();

            if (thresholdResult.getResult() == ThresholdCompareResult.Result.ABANDONED) {
                String summary = thresholdResult.getMessage();
                summary = "[Stopped monitoring after " + (timeElapsed / 1000) + " seconds] " + summary;
                if (DO_ABANDON_CHECK) {
                    if (isTransactionActive) {
                        // The time we report down to Controller stops on this very moment
                        transactionContext.setTotalTime(timeElapsed);
                        logger.info("Abandoning active Transaction " + transactionContext + ", " + inflightInfo);
                    } else {
                        logger.info("Abandoning inactive Transaction " + transactionContext + ", " + inflightInfo);
                    }
                    if (transactionContext.isSnapshotEnabled()) {
                        logger.info("Terminating stalled snapshot for BTID [" + agentBT.getId() + "] after " + timeElapsed + "ms");
                        snapshotService.finishSnapshotForStall(transactionContext);
                    } else {
                        // No snapshot for this context: report a stall RSD if the abandoned request counter allows it.
                        // Please see com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.RequestCounter
                        if (isTransactionActive && !abandonedCounter.isLimitReachedForId(agentBT.getId()) && abandonedCounter.canStartThenIncrement(agentBT.getId())) {
                            long serverTimestamp = ClockUtils.getCurrentTime();
                            // The stack trace is sent only if no stall RSD has gone out yet for
                            // this request.
                            boolean withStackTrace = !inflightInfo.stallRSDSent();
                            logger.info("Reporting stall RSD for GUID " + transactionContext.getRequestGuidOrNull()); // note may still be null
                            snapshotService.reportStallRSD(transactionContext, inflightInfo.getRequestContext(), configChannel, inflightInfo.getThread(),
                                    summary, timeElapsed, withStackTrace, serverTimestamp, timeElapsed);
                        }
                    }

                    // this is used by CTC loggers
                    transactionContext.setStallEventMsg(thresholdResult.getMessage());

                    // abandonContext removes the entry from the map, so each context is abandoned
                    // at most once. A later pass never sees it again.
                    abandonContext(transactionContext, inflightInfo, timeElapsed, thresholdResult, summary);
                }

            } else if (thresholdResult.getResult() == ThresholdCompareResult.Result.STALL) {
                if (logger.isDebugEnabled()) logger.debug("Detected stall in transaction[" + agentBT.getDisplayName() + "], timeelapsed:[" + timeElapsed + "] ms.");
                //If it's a stall then
                //1. If there is no snapshot then start a stall snapshot if there are counts available
                //2. If there is a snapshot and this is the first time we saw it stalled, then report an RSD
                transactionContext.setStallEventMsg(thresholdResult.getMessage());
                if (isTransactionActive) {
                    // A stall snapshot is started only while the global and per-BT stall counters
                    // both allow it, and each start uses up one count.
                    if (!transactionContext.isSnapshotEnabled()&&!counter.isGlobalLimitReached()&&!counter.isLimitReachedForId(agentBT.getId()) && counter.canStartThenIncrement(agentBT.getId())) {
                        startSnapshot(transactionContext, inflightInfo.getRequestContext(), agentBT, timeElapsed, thresholdResult.getMessage());
                    }
                    // This runs after startSnapshot, so a snapshot started just now gets its RSD
                    // in the same pass. The flag makes sure it is sent only once per request.
                    if (!inflightInfo.stallRSDSent() && transactionContext.isSnapshotEnabled()) {
                        snapshotService.reportStallRSD(transactionContext, inflightInfo.getRequestContext(), configChannel, inflightInfo.getThread(),
                                thresholdResult.getMessage(), timeElapsed, true, transactionContext.getStartTime(), -1);
                        inflightInfo.setStallRSDSent(true);
                    }
                }
            }
        }
    }

    private void abandonContext(ICurrentTransactionContext transactionContext, InflightTransactionInfo inflightInfo,
                                int timeElapsed, ThresholdCompareResult thresholdResult, String summary) {
        // We stop monitoring this context
        inflightTransactions.remove(transactionContext);

        //Collect metrics for the BTs that have been stalled
        TransactionMonitor tm = TransactionMonitoringService.getTransactionMonitor();

        // SegmentContext is a special case
        if (transactionContext instanceof LocalSegmentContext) {
            // calculate killed segment metrics
            LocalSegmentContext lsc = (LocalSegmentContext) transactionContext;
            lsc.killSegment(summary, timeElapsed, tm.getSegmentManager());
        } else if (transactionContext.isReportBTMetrics()) {
            BTPerformanceDataHolder dataHolder = transactionContext.getTransaction().getPerformanceDataHolder();
            // Without initialized aggregators there is nowhere to record the stalled call. The
            // component and application metrics below are still reported.
            if (dataHolder.isAggregatorsInitialized()) {
                dataHolder.getCallsPerMinAggregator().report(1L);
                dataHolder.getStallRequestsAggregator().report(1L);
                dataHolder.getResponseTimeAggregator().report(timeElapsed);
            } else {
                logger.debugParams("Aggregators for {} not initialized, skipping metrics reporting", new Object[]{transactionContext.getTransaction().getDisplayName()});
            }

            ComponentMetricReporter crpt = tm.getComponentMetricReporter();
            crpt.addToComponentLoadOccurrence(timeElapsed, transactionContext);
            crpt.addToComponentStallOccurance(transactionContext);

            //Application metrics are skipped for continuing transactions and background tasks
            if (!transactionContext.isContinuingTransaction() && !transactionContext.isBackgroundTask()) {
                ApplicationMetricReporter aprt = tm.getApplicationMetricReporter();
                aprt.addToApplicationLoadOccurrence(timeElapsed, transactionContext);
                aprt.addToApplicationStalls(transactionContext);
            }
        }

        reportStallTxnToAnalytics(tm, inflightInfo, transactionContext);
        tm.cleanup(transactionContext, inflightInfo);
        notifyObservers(transactionContext);
    }

    private void reportStallTxnToAnalytics(TransactionMonitor tm, InflightTransactionInfo inflightInfo, ICurrentTransactionContext transactionContext) {
        if (tm.getThreadLocalManager() != null) {
            // The BT context is read from the stalled thread itself, and it is only reported when
            // that thread still holds this same transaction.
            IBTContext btContext = tm.getThreadLocalManager().unsafeExtractBTContext(inflightInfo.getThread());
            if (btContext != null && btContext.getCurrentTransaction() == transactionContext) {
                transactionContext.setRequestExperience(RequestUserExperience.STALL);
                tm.reportToAnalytics(btContext, transactionContext);
            }
        }
    }

    protected void notifyObservers(ICurrentTransactionContext staleContext) {
        if (observer != null) {
            observer.onStaleContext(staleContext);
        }
    }


    /**
     * Compares the elapsed time of a request against the stall threshold of its BT.
     * The request is stalled when it exceeds the threshold and abandoned when it exceeds
     * 6 times the threshold. Without enough performance data the hard abandon limit is used.
     *
     * @param agentBT the business transaction of the request
     * @param timeElapsed elapsed time in milliseconds
     * @return the compare result, or null if no threshold is violated
     */
    public ThresholdCompareResult isStalled(AgentBusinessTransaction agentBT, int timeElapsed) {

        BTPerformanceDataHolder dataHolder = agentBT.getPerformanceDataHolder();
        boolean isDebugEnabled = logger.isDebugEnabled();

        if (dataHolder.isAggregatorsInitialized()) {
            StallConfiguration stallConfiguration = agentBT.getPerformanceDataHolder().getStallConfiguration();
            if (isDebugEnabled) logger.debug("stall config:" + agentBT + " " + stallConfiguration);

            if (stallConfiguration != null && stallConfiguration.getAbsoluteTimeInSecs() > 0) {
                // we use the std dev = 300 approach if we get absolute time set
                if (logger.isTraceEnabled()) logger.trace("stall config changed to 300 std dev. Looks like we are using an older controller");
                stallConfiguration.setBtSLAViolationMultiplier(300);
            }
            if (stallConfiguration != null && stallConfiguration.getBtSLAViolationMultiplier() > 0) {
                AdvancedAverageMetricAggregator stallReportingAggregator = (AdvancedAverageMetricAggregator) dataHolder.getResponseTimeAggregator();

                if (isDebugEnabled) logger.debug("hasDataForMins " + stallReportingAggregator.hasDataForMins());

                // At least three minutes of data are needed before the moving average and stddev
                // are trusted. Until then, the hard limit below applies.
                if (stallReportingAggregator.hasDataForMins() > 2) {
                    float stallThreshold = calculateStallThreshold(stallConfiguration, stallReportingAggregator);

                    if (isDebugEnabled) logger.debug("stall threshold:" + stallThreshold + " time elapsed: " + timeElapsed);
                    // Abandon threshold is set to 6 times the stall threshold
                    if (timeElapsed > 6 * stallThreshold) {
                        if (isDebugEnabled) logger.debug("abandoned");
                        String stallMessage = "Request running for too long it violated 6 times the stall threshold: " + stallThreshold + " std dev: " + stallReportingAggregator.getMovingStdDev() + " avg: " + stallReportingAggregator.getMovingAverage();
                        BTCurrentMinuteThresholds stallCMT = createCurrentMinuteThresholds(agentBT, (int) stallThreshold, stallMessage);
                        return new ThresholdCompareResult(ThresholdCompareResult.Result.ABANDONED, stallMessage, stallCMT);
                    }
                    if (timeElapsed > stallThreshold) {
                        if (isDebugEnabled) logger.debug("stalled");
                        String stallMessage = "Stall threshold violated " + stallThreshold + " std dev: " + stallReportingAggregator.getMovingStdDev() + " avg: " + stallReportingAggregator.getMovingAverage();
                        BTCurrentMinuteThresholds stallCMT = createCurrentMinuteThresholds(agentBT, (int) stallThreshold, stallMessage);
                        return new ThresholdCompareResult(ThresholdCompareResult.Result.STALL, stallMessage, stallCMT);
                    }
                    // threshold values are set but not violated so just return ok
                    logger.traceParams("The elapsed time {} does not violate stall threshold {}", new Object[]{timeElapsed, stallThreshold});
                    return null;
                }
            }
        }
        // Not enough perf data, so use the hard abandon limit
        if (timeElapsed >= noPerfDataHardAbandonLimit) {
            // The limit is shown in whole minutes. The default 1800000 ms is shown as 30.
            String stallMessage = "Insufficient performance data to calculate stall threshold, but request has passed " + (noPerfDataHardAbandonLimit / (60 * 1000)) + " min limit.";
            if (isDebugEnabled) logger.debug(stallMessage + " " + agentBT);
            return new ThresholdCompareResult(ThresholdCompareResult.Result.ABANDONED, stallMessage, createCurrentMinuteThresholds(agentBT, noPerfDataHardAbandonLimit, stallMessage));
        }

        // within healthy threshold
        return null;
    }

    public float calculateStallThreshold(StallConfiguration stallConfiguration, AdvancedAverageMetricAggregator stallReportingAggregator) {
        boolean isDebugEnabled = logger.isDebugEnabled();
        int multiplier = stallConfiguration.getBtSLAViolationMultiplier();
        float movingStdDev = stallReportingAggregator.getMovingStdDev();
        float movingAvg = stallReportingAggregator.getMovingAverage();
        float deviationBasedStallThreshold = movingAvg + movingStdDev * multiplier;
        if (isDebugEnabled) logger.debug("moving std dev:" + movingStdDev + " moving avg.:" + movingAvg + " deviation threshold: " + deviationBasedStallThreshold);

        // if stddev is more than 50% of the moving avg we should adjust the formula
        if (movingStdDev > movingAvg / 2) {
            // floor the multiplier at 50
            if (multiplier < 50) {
                multiplier = 50;
            }
            float movingAvgBasedStallThreshold = movingAvg * multiplier;

            if (isDebugEnabled) logger.debug("movingAverageBasedThreshold:" + movingAvgBasedStallThreshold + ", deviationBasedStallThreshold:" + deviationBasedStallThreshold);
            //take the lower of the thresholds
            return movingAvgBasedStallThreshold < deviationBasedStallThreshold ? movingAvgBasedStallThreshold : deviationBasedStallThreshold;
        }
        return deviationBasedStallThreshold;
    }

    protected BTCurrentMinuteThresholds createCurrentMinuteThresholds(AgentBusinessTransaction agentBT, int stallThreshold, String message) {
        BTCurrentMinuteThresholds cmt = thresholdCalculator.getCurrentMinuteThreshold(agentBT);
        BTCurrentMinuteThresholds stallCMT;
        // Without current-minute thresholds for the BT, an empty holder is used. Otherwise a copy
        // is made, so the stall message does not change the calculator's copy.
        if (cmt == null) {
            stallCMT = new BTCurrentMinuteThresholds();
        } else {
            stallCMT = cmt.deepCopy();
        }
        stallCMT.setStallMessage(message);
        return stallCMT;
    }

    private void startSnapshot(ICurrentTransactionContext context, ICurrentRequestContext requestContext, AgentBusinessTransaction agentBT, int timeElapsed, String stallMsg) {
        // Slow inflight request detected. This is a user event that we'd want to report, with snapshot info
        context.setSlowInflightRequestMessage(stallMsg);
        // This may not start a snapshot. The check below decides whether the request is tracked as
        // an inflight snapshot.
        TransactionMonitoringService.getTransactionMonitor().startSnapshotIfNeeded(context, null, RootNode.ROOT_NODE);
        // did we succeed?
        if (context.isSnapshotEnabled()) {
            if (logger.isDebugEnabled()) logger.debug("Inflight Snapshot initiated for " + agentBT.getDisplayName() + " : " + stallMsg);
            Snapshot snapshot = context.getSnapshot();
            // Set the flag so that snapshot services knows that this is an in flight snapshot
            snapshot.setDelayedSnapshot(true);
            snapshot.setOffsetFromStart(timeElapsed);
        } else {
            // fall back to report-only if snapshot failed to initialize
            context.setSlowInflightRequestMessage(null);
        }
    }

    public void run() {
        // Short-circuit this task if the agent is not registered or not enabled.
        if (!configChannel.isRegisteredAndAgentEnabled()) {
            return;
        }

        // Any Throwable is caught and logged, so a failing pass cannot stop the recurring task.
        try {
            checkForStalls();
        } catch (Throwable e) {
            logger.warn("Error while checking for stalls", e);
        }
    }
}

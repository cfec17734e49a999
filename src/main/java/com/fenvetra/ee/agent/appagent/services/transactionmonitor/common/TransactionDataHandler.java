/*
 * Gathers the timing, request and resource data for one run of a business transaction and turns it
 * into per-transaction, component and application metrics. The init methods record the start time
 * and the skew-adjusted begin timestamp, and they notify end-user monitoring when it is enabled.
 * initResourceMonitoring starts resource tracking. endSegment stops that tracking, computes the
 * run's duration minus any pause, may report async end-to-end latency, captures the request
 * content length and classifies the run against thresholds. reportSegment then pushes everything
 * into aggregators and reporters. It reads the totalTime and requestContentLength fields and the
 * context's threshold result, which endSegment stores, so endSegment must come first.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.boot.ThreadInterceptorStateChangeNotifier;
import com.fenvetra.ee.agent.appagent.services.resources.spi.IThreadPoolResource;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation.AsyncMetricReporter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.ApplicationMetricReporter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.BTPerformanceDataHolder;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.ComponentMetricReporter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.PercentileAggregator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.diagnostics.stalls.InflightTransactionInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.config.AgentEUMConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.ServletRequest;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.AgentBusinessTransaction;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ComponentLink;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentRequestContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionEntryPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spi.ISocketUsageReporter;
import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.boot.IMetricAggregator;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.thread.ThreadUtil;
import com.fenvetra.ee.controller.api.dto.AsyncTransactionConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.RequestUserExperience;
import com.fenvetra.ee.util.clock.ClockUtils;

import java.util.List;

public class TransactionDataHandler {

    /**
     * One logger is shared by every handler instance, under a fixed category name.
     */
    private static IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.TransactionDataHandler");

    /**
     * Starts and stops resource tracking for the run and reports what it measured, using the
     * duration computed by endSegment.
     */
    private final ResourceConsumptionHandler resourceHandler;

    /**
     * Created lazily by getErrorHandler. A null value means no error has been recorded, which is
     * why hasError and hasSnapshotError treat null as false.
     */
    private ErrorHandler errorHandler;

    //amount added to the invocation count per transaction run
    private static final int INCREMENT_VALUE = 1;

    /**
     * May be null. The evaluation and reporting methods that check for it do nothing without a
     * transaction.
     */
    private final AgentBusinessTransaction transaction;

    /**
     * The chain of caller components. On the first run it is handed to the transaction, and it
     * keys the content-length aggregator.
     */
    private final List<ComponentLink> callerChain;

    // transaction start time
    private long startTime;

    //skew adjustedBTStartTime
    private long skewAdjustedBeginTimestamp;

    //transaction duration
    private int totalTime;

    //Length of Http request body
    private Integer requestContentLength;

    // the context
    private final ICurrentTransactionContext context;

    /**
     * The monitor is the source of the BT context, request context, threshold calculator and all
     * metric reporters used below.
     */
    private final ITransactionMonitor txMonitor;

    public TransactionDataHandler(ICurrentTransactionContext context) {
        // Builds the resource handler from the same context, transaction, caller list and monitor,
        // so both objects describe the same run. The protected constructor lets these parts be
        // supplied directly.
        this(context, context.getTransaction(), context.getCallerComponentList(), TransactionMonitoringService
                .getTransactionMonitor(), new ResourceConsumptionHandler(TransactionMonitoringService
                .getTransactionMonitor(), context.getTransaction(), context, context.getCallerComponentList()));
    }

    protected TransactionDataHandler(ICurrentTransactionContext context, AgentBusinessTransaction transaction,
            List<ComponentLink> callerChain, ITransactionMonitor txMonitor, ResourceConsumptionHandler resourceHandler) {
        this.context = context;
        this.transaction = transaction;
        this.callerChain = callerChain;
        this.txMonitor = txMonitor;
        this.resourceHandler = resourceHandler;
    }

    /**
     * Can run more than once for the same handler. notifyTransactionIdentified calls it again and
     * overwrites startTime. If the context has no skew-adjusted timestamp, or the text does not
     * parse, the field keeps its old value, which is 0 on a new handler. A value of 0 later turns
     * off the end-to-end latency metric in endSegment.
     */
    public void init(final ITransactionEntryPointInterceptor txOwner, final long txStartTime) {
        startTime = txStartTime;
        String skewAdjustedBeginTimestamp = context.getSkewAdjustedBeginTimestamp();
        if (skewAdjustedBeginTimestamp != null) {
            try {
                // For example, the text "12345" becomes 12345. Any value above 0 makes the run
                // eligible for the end-to-end latency check.
                this.skewAdjustedBeginTimestamp = Long.parseLong(skewAdjustedBeginTimestamp);
            } catch (NumberFormatException e) {
                logger.warn(String.format("%s caught attempting to convert skewAdjustedBeginTimestamp %s", e, skewAdjustedBeginTimestamp), e);
            }
        }
        // End-user monitoring is told that a BT started, along with the owner's entry point type.
        // This happens only when that feature is enabled globally.
        if (AgentEUMConfiguration.getInstance().isEnabled()) {
            IBTContext btContext = txMonitor.getBTContext();
            btContext.getEUMContext().notifyBTStart(txOwner.getEntryPointType());
        }
    }

    public void initTransaction(final ITransactionEntryPointInterceptor entryPointObject) {
        // Uses the current clock reading as the start time, unlike notifyTransactionIdentified,
        // which uses the request's own start timestamp.
        init(entryPointObject, ClockUtils.getCurrentTime());
    }

    public void initResourceMonitoring() {
        // Call this before endSegment. computeTotalTime stops the monitoring started here.
        resourceHandler.startResourceMonitoring();
    }

    /**
     * Re-initialises from the current request, so the duration is measured from when the request
     * began rather than from when the transaction was identified. Without a request context, the
     * start time is left unchanged and only a warning naming the identifier is logged.
     */
    public void notifyTransactionIdentified(String identifierObjectStr) {
        ICurrentRequestContext requestContext = txMonitor.getCurrentRequestContext();
        if (requestContext != null) {
            init(requestContext.getTransactionOwner(), requestContext.getStartTimeStamp());
        } else {
            logger.warn("Identified transaction without current request context [" + identifierObjectStr + "]");
        }
    }

    public long getStartTime() {
        return this.startTime;
    }

    public int getTotalTime() {
        return totalTime;
    }

    /**
     * reportSegment reports whatever value is stored here. Setting it after endSegment changes the
     * duration that gets reported.
     */
    public void setTotalTime(int totalTime) {
        this.totalTime = totalTime;
    }

    /**
     * Stops resource monitoring as a side effect, then returns the elapsed wall time minus any
     * pause the monitor recorded for this context. The long result is narrowed to an int number of
     * clock units.
     */
    public int computeTotalTime(ICurrentTransactionContext context) {
        resourceHandler.stopResourceMonitoring();
        long startTime = this.startTime;
        long currentTime = ClockUtils.getCurrentTime();
        InflightTransactionInfo inflightInfo = txMonitor.getInflightTransactionInfo(context);
        // Example: a start of 1000, a current time of 1500 and a recorded pause of 120 give 1500 -
        // 1000 - 120 = 380. With no in-flight info, no pause is subtracted and the result is 500.
        int returnTime = (int) (currentTime - startTime - ((inflightInfo != null) ? inflightInfo.getPauseTime() : 0L));
        return returnTime;
    }

    /**
     * Sets totalTime, which both evaluateUserExperience below and the later reportSegment rely on.
     * For async continuations that are the configured last thread on this tier, it also closes the
     * end-to-end latency span.
     */
    public void endSegment(ICurrentRequestContext currentRequestContext) {
        totalTime = this.computeTotalTime(context);
        // If this is the last DT on the configured tier, then take this time and
        // fire a metric recording the entire span from BT start to this time.
        // Verify first that this is an async transaction and that it has a start timestamp - otherwise, don't emit the metric.
        if (context.isEteLatencyDefinedTransaction() && context.isAsyncContinuationTransaction() && (skewAdjustedBeginTimestamp > 0)) {
            // The identification context must exist and carry a "last thread on this tier"
            // setting. Otherwise no end-to-end latency is reported, even for an eligible async
            // continuation.
            TransactionIdentificationContext tic = context.getTransactionIdentificationContext();
            if (tic != null && tic.isETELatencyLastThreadOnTierConfigPresent()) {
                AsyncMetricReporter asyncMetricReporter = txMonitor.getAsyncMetricReporter();
                // Returns whether the span was actually ended. The segment metrics below are
                // reported either way, with that flag passed along.
                boolean segmentEnded = asyncMetricReporter.endE2eLatencySegment(tic);
                if (segmentEnded && logger.isDebugEnabled()) {
                    AsyncTransactionConfig config = tic.getAsyncTransactionConfigForEndOnThisTier();
                    if (config != null)
                        logger.debug(String.format("End-to-End latency metric updated for transaction %s Config used: %s", context.getTransaction().getDisplayName(), config));
                }
                asyncMetricReporter.reportEteLatencySegmentMetrics(tic, segmentEnded);
            }
        }
        // Captures the content length while the request is still reachable.
        // reportContentLengthIfAny reads it later, during reportSegment.
        extractRequestData(currentRequestContext);

        evaluateUserExperience(context, totalTime);
    }

    /**
     * This method evaluates the time taken for the BusinessTransaction to be evaluated against the normal and threshold values.
     *
     * @param context
     */
    public void evaluateUserExperience(final ICurrentTransactionContext context, final int totalTime) {
        // With no transaction, the context keeps whatever threshold result and experience it
        // already had.
        if (transaction != null) {
            ThresholdCompareResult compareResult;
            // Stalled requests skip the threshold calculation and are marked STALL with the stall
            // event message, whatever their duration.
            if (context.isStalledRequest()) {
                compareResult = new ThresholdCompareResult(ThresholdCompareResult.Result.STALL, context.getStallEventMsg(), null);
            } else {
                compareResult = txMonitor.getThresholdCalculator().evaluateThreshold(transaction, totalTime);
            }
            final ThresholdCompareResult.Result scorecardResult = compareResult.getResult();
            context.setThresholdCompareResult(compareResult);
            // An error overrides the threshold classification, so the experience becomes ERROR and
            // the stored message is blanked. The debug line in reportSLAViolations then shows an
            // empty message.
            if (hasError()) {
                context.getThresholdCompareResult().setMessage("");
                context.setRequestExperience(RequestUserExperience.ERROR);
            } else {
                // Convert the scorecard request experience to the external representation
                context.setRequestExperience(ThresholdCompareResult.convertToRequestUserExperience(scorecardResult));
            }
        }
    }

    /**
     * Both the HTTP servlet request and the wrapped request must be present. Otherwise
     * requestContentLength stays null, and no content length is reported for this run.
     */
    private void extractRequestData(ICurrentRequestContext currentRequestContext) {
        // If we still have a servlet request, get the request content length
        if (currentRequestContext != null && currentRequestContext.getHttpServletRequest() != null) {
            ServletRequest servletRequest = currentRequestContext.getServletRequest();
            if (null != servletRequest && servletRequest.getRequest() != null) {
                int contentLen = servletRequest.getContentLength();
                requestContentLength = contentLen;
            }
        }
    }

    /**
     * Reports the values computed by endSegment, in this order: socket statistics, resource
     * metrics, transaction-level metrics, then a flush of this thread's response-time data. If
     * endSegment never ran, totalTime is 0 unless setTotalTime was called.
     */
    public void reportSegment(ICurrentTransactionContext context) {
        // The context is passed as the socket usage reporter, which compiles only because the
        // context type is also an ISocketUsageReporter.
        reportSocketUsage(context);
        resourceHandler.reportMetrics(totalTime);

        // 	Now report transaction level metrics
        this.reportMetric(context, totalTime);
        // The flush comes after reportMetric, so the response time reported there is included for
        // the current thread.
        transaction.getPerformanceDataHolder().getResponseTimeAggregator().flushMetricsForCurrentThread();
        logger.debugParams(
            "Reported Entry point Metrics for bt >{}<", new Object[]{transaction});
    }

    /**
     * Reports the transaction level metrics at the end of the transaction.
     */
    public void reportMetric(ICurrentTransactionContext context, int totalTime) {
        // Nothing is reported without a transaction. The per-run counters below are touched only
        // once the transaction's aggregators exist.
        if (transaction != null) {
            // On the transaction's first run, the caller chain is attached, the aggregators are
            // created and the thresholds are calculated. Later evaluations use those thresholds.
            if (!transaction.getPerformanceDataHolder().isAggregatorsInitialized()) {
                // first time a transaction is executed.
                transaction.setCallerChain(callerChain);
                transaction.getPerformanceDataHolder().initAggregators(callerChain);
                txMonitor.getThresholdCalculator().calculateThresholds(transaction);
            }
            // Checks the flag again after the first-run setup, so metrics are reported only if
            // initAggregators left the holder initialized.
            if (transaction.getPerformanceDataHolder().isAggregatorsInitialized()) {
                this.incrementInvocationCount();
                this.reportTimeTaken(totalTime);
                // The heap allocation count is always reported. It is logged only at trace level
                // and only when it is above zero.
                long heapAllocations = context.getNumberOfHeapAllocations();
                if (logger.isTraceEnabled() && (heapAllocations > 0)) {
                    logger.trace(String.format("Number of heap allocations for transaction %s running on thread %s is %d",
                            transaction.getDisplayName(), ThreadUtil.getName(Thread.currentThread()), heapAllocations));
                }
                this.reportHeapAllocations(heapAllocations);
                txMonitor.getApplicationMetricReporter().updateResourceMetricsForTranEnd(context.getResourceUsageHolder());
                final ComponentMetricReporter componentMetricReporter = txMonitor.getComponentMetricReporter();
                componentMetricReporter.updateResourceMetricsForTranEnd(context.getResourceUsageHolder());
                // Clears the thread's in-transaction state before the scorecard, content-length
                // and thread-pool reporting below.
                ThreadInterceptorStateChangeNotifier.getInstance().setTransactionStateForThread(false);

                // Depends on evaluateUserExperience having stored a threshold compare result in
                // the context, because it reads that result without a null check.
                reportSLAViolations(context, totalTime);
                reportContentLengthIfAny(context);

                reportUseOfThreadPool(context, totalTime);
                // Resource aggregators are incremented at the end of the transaction, right before they are reported.
                context.incrementResourceAggregatorsAtEndOfTran();
            }
        }
    }

    /**
     * The reported time taken is included in the overall response time for the transaction
     * @param timeTaken the time taken by capturing the analytics stack traces
     */
    public void reportTimeTakenForAnalyticsStackTraceCapture(long timeTaken) {
        // Each missing link (no transaction, no data holder, or no aggregator) makes the call
        // return without reporting anything.
        if (transaction == null) return;
        BTPerformanceDataHolder dataHolder = transaction.getPerformanceDataHolder();
        if (dataHolder == null) return;
        IMetricAggregator agg = dataHolder.getTimeSpentCapturingAnalyticsStackTraceAggregator();
        if (agg != null) {
            agg.report(timeTaken);
        }
    }

    /**
     * The reported time taken is included in the overall response time for the transaction
     * @param totalTime the total time spent with the entire analytics recording process
     */
    public void reportTimeTakenForAnalyticsAutoDataCollection(long totalTime) {
        // Follows the same null-skipping pattern as the stack-trace method, but reports to the
        // auto-data-collection aggregator.
        if (transaction == null) return;
        BTPerformanceDataHolder dataHolder = transaction.getPerformanceDataHolder();
        if (dataHolder == null) return;
        IMetricAggregator agg = dataHolder.getTimeSpentCollectingAnalyticsAutoDataAggregator();
        if (agg != null) {
            agg.report(totalTime);
        }
    }

    /**
     * Thread-pool time is reported only when the context is tied to a pool. The same duration is
     * then charged to the BT, the application and the component.
     */
    private void reportUseOfThreadPool(ICurrentTransactionContext context, long totalTime) {
        IThreadPoolResource threadPoolResource = context.getAssociatedThreadPool();
        if (threadPoolResource != null) {
            reportThreadPoolUsageByBT(threadPoolResource, transaction
                    .getPerformanceDataHolder(), context, totalTime);
            reportThreadPoolUsageForApp(threadPoolResource, totalTime);
        }
    }

    private void reportThreadPoolUsageForApp(IThreadPoolResource threadPool, long totalTime) {
        ApplicationMetricReporter applicationMetricReporter = txMonitor.getApplicationMetricReporter();
        // The application reporter is null-checked here, while the component reporter just below
        // is called directly.
        if (applicationMetricReporter != null) {
            applicationMetricReporter.incrementTimeRunningOnThreadPool(threadPool, TransactionMonitoringService
                    .getComponentIDString(), totalTime);
        }
        ComponentMetricReporter componentMetricReporter = txMonitor.getComponentMetricReporter();
        componentMetricReporter.incrementTimeRunningOnThreadPool(totalTime);
    }

    private void reportThreadPoolUsageByBT(IThreadPoolResource threadPool, BTPerformanceDataHolder performanceDataHolder,
                                           ICurrentTransactionContext ctc, long totalTime) {
        // The BT's pool time is keyed by this component's ID, the pool and the caller list.
        performanceDataHolder.incrementTimeRunningOnThreadPool(TransactionMonitoringService.getComponentIDString(),
                threadPool, ctc.getCallerComponentList(), totalTime, ctc);
    }

    /**
     * Uses the length that extractRequestData captured, and a null value skips everything. The
     * context's running content-length total grows only when the per-caller-chain aggregator
     * exists. For example, a length of 512 with an aggregator adds 512 to both.
     */
    private void reportContentLengthIfAny(ICurrentTransactionContext currentTranContext) {
        Integer nullableContentLen = requestContentLength;
        if (nullableContentLen != null) {
            int contentLen = nullableContentLen.intValue();
            IMetricAggregator contentLengthAggregator = transaction.getPerformanceDataHolder()
                    .getContentLengthAggregator(callerChain);

            if (null != contentLengthAggregator) {
                contentLengthAggregator.report(contentLen);
                if (currentTranContext != null) {
                    currentTranContext.incrementContentLength(contentLen);
                }
            }
        }
    }

    private void incrementInvocationCount() {
        // Every reported run adds exactly INCREMENT_VALUE (1) to the calls-per-minute aggregator.
        transaction.getPerformanceDataHolder().getCallsPerMinAggregator().report(INCREMENT_VALUE);
    }

    /**
     * The response-time aggregator always gets the duration. The percentile aggregator gets it
     * only when percentile metrics are enabled, the transaction reports percentiles and the
     * aggregator exists. The component and application load occurrence are then updated with the
     * same value.
     */
    private void reportTimeTaken(int timeTaken) {
        BTPerformanceDataHolder btPerformanceDataHolder = transaction.getPerformanceDataHolder();
        btPerformanceDataHolder.getResponseTimeAggregator().report(timeTaken, true);
        if (btPerformanceDataHolder.getPercentileMethodProperty().isPercentileMetricsEnabled() && transaction.doReportPercentiles()) {
            PercentileAggregator percentileAggregator = btPerformanceDataHolder.getPercentileAggregatorFoResponseTime();
            if (percentileAggregator != null) {
                percentileAggregator.report(timeTaken);
            }
        }
        txMonitor.getComponentMetricReporter().addToComponentLoadOccurrence(timeTaken, context);
        txMonitor.getApplicationMetricReporter().addToApplicationLoadOccurrence(timeTaken, context);
    }

    /**
     * The BT aggregator is optional, but the component and application heap totals are always
     * updated.
     */
    private void reportHeapAllocations(long numHeapAllocations) {
        IMetricAggregator aggr = transaction.getPerformanceDataHolder().getHeapAllocationsAggregator();
        if (aggr != null)
            aggr.report(numHeapAllocations, true);
        txMonitor.getComponentMetricReporter().addToComponentHeapAllocations(numHeapAllocations, context);
        txMonitor.getApplicationMetricReporter().addToApplicationHeapAllocations(numHeapAllocations, context);
    }

    /**
     * Each run falls into at most one category, and an error takes precedence over any threshold
     * result. ABANDONED is counted the same way as STALL. Stall, very slow and slow runs add 1 to
     * their counter, while normal runs add their duration. For example, a SLOW run adds 1 to the
     * BT slow aggregator, the component slow occurrence and the application warning counter. Any
     * other result adds nothing.
     */
    private void reportSLAViolations(ICurrentTransactionContext context, int timeTaken) {
        if (transaction != null) {
            ThresholdCompareResult compareResult = context.getThresholdCompareResult();
            ThresholdCompareResult.Result scorecardResult = compareResult.getResult();
            BTPerformanceDataHolder performanceDataHolder = context.getTransaction().getPerformanceDataHolder();

            if (hasError()) {
                // hasError returning true means the handler already exists, so this getter does
                // not create a new one here.
                getErrorHandler().reportErrors();
            } else if (scorecardResult == ThresholdCompareResult.Result.STALL || scorecardResult == ThresholdCompareResult.Result.ABANDONED) {
                // Increment the stall counters
                if (performanceDataHolder != null && (performanceDataHolder.getStallRequestsAggregator()) != null) {
                    performanceDataHolder.getStallRequestsAggregator().report(1L, true);
                    txMonitor.getComponentMetricReporter().addToComponentStallOccurance(context);
                    txMonitor.getApplicationMetricReporter().addToApplicationStalls(context);
                }
                IMetricAggregator metricAggregator = (performanceDataHolder != null) ? performanceDataHolder.getStallRequestsAggregator() : null;
                // The warning is logged even when the counters were skipped, so a missing holder
                // or aggregator shows up in the log.
                logIfPerformanceDataHolderIsNull(performanceDataHolder, metricAggregator, scorecardResult);
            } else if (scorecardResult == ThresholdCompareResult.Result.EXTREMELY_SLOW) {
                // Increment the critically slow request counters
                if (performanceDataHolder != null && (performanceDataHolder.getExtremelySlowRequestsAggregator()) != null) {
                    performanceDataHolder.getExtremelySlowRequestsAggregator().report(1L, true);
                    txMonitor.getComponentMetricReporter().addToComponentVerySlowOccurance(context);
                    txMonitor.getApplicationMetricReporter().addToCriticalScorecardCounter(context);
                }
                IMetricAggregator metricAggregator = (performanceDataHolder != null) ? performanceDataHolder.getExtremelySlowRequestsAggregator() : null;
                logIfPerformanceDataHolderIsNull(performanceDataHolder, metricAggregator, scorecardResult);
            } else if (scorecardResult == ThresholdCompareResult.Result.SLOW) {
                // Increment the slow request counters
                if (performanceDataHolder != null && (performanceDataHolder.getSlowRequestsAggregator()) != null) {
                    performanceDataHolder.getSlowRequestsAggregator().report(1L, true);
                    txMonitor.getComponentMetricReporter().addToComponentSlowOccurance(context);
                    txMonitor.getApplicationMetricReporter().addToWarningScorecardCounter(context);
                }
                IMetricAggregator metricAggregator = (performanceDataHolder != null) ? performanceDataHolder.getSlowRequestsAggregator() : null;
                logIfPerformanceDataHolderIsNull(performanceDataHolder, metricAggregator, scorecardResult);
            } else if (scorecardResult == ThresholdCompareResult.Result.BELOW_THRESHOLD) {
                // Increment normal average response time counter for this transaction
                if (performanceDataHolder != null && (performanceDataHolder.getNormalResponseTimeAggregator()) != null) {
                    performanceDataHolder.getNormalResponseTimeAggregator().report(timeTaken, true);
                    txMonitor.getApplicationMetricReporter().addToNormalAverageResponseTimeCounter(timeTaken, context);
                }
                IMetricAggregator metricAggregator = (performanceDataHolder != null) ? performanceDataHolder.getNormalResponseTimeAggregator() : null;
                logIfPerformanceDataHolderIsNull(performanceDataHolder, metricAggregator, scorecardResult);
            }
            if (logger.isDebugEnabled()) {
                logger.debug("For " + transaction + ", time [" + timeTaken + "], experience ["
                        + context.getRequestExperience() + "], " + compareResult.getMessage() + ", background:" + context.isBackgroundTask());
            }
        }
    }

    /**
     * A null holder triggers both warnings, because the callers pass a null aggregator whenever
     * the holder is null.
     */
    private void logIfPerformanceDataHolderIsNull(BTPerformanceDataHolder performanceDataHolder, IMetricAggregator metricAggregator, ThresholdCompareResult.Result scorecardResult) {
        if (performanceDataHolder == null) {
            logger.warn("Occurrence data might be off.  PerformanceDataHolder is not expected to be null while reporting SLA Violations for [" + scorecardResult + "]");
        }
        if (metricAggregator == null) {
            logger.warn("Occurrence data might be off.  MetricAggregator is not expected to be null while reporting SLA Violations for [" + scorecardResult + "]");
        }
    }

    /**
     * Reports nothing unless the reporter says its statistics are available. Each of the six read
     * and write aggregators is optional and is filled only if present. The transaction is
     * dereferenced without the null check that reportMetric makes.
     */
    private void reportSocketUsage(ISocketUsageReporter socketUsageReporter) {
        BTPerformanceDataHolder holder = transaction.getPerformanceDataHolder();
        if (socketUsageReporter.areStatsAvailable()) {
            IMetricAggregator agg = holder.getNumSocketReadsReporter();
            if (agg != null) {
                agg.report(socketUsageReporter.getNumSocketReads());
            }
            agg = holder.getSocketReadTimeReporter();
            if (agg != null) {
                agg.report(socketUsageReporter.getSocketReadTime());
            }
            agg = holder.geNumSocketBytesReadReporter();
            if (agg != null) {
                agg.report(socketUsageReporter.getSocketReadBytes());
            }
            agg = holder.getNumSocketWritesReporter();
            if (agg != null) {
                agg.report(socketUsageReporter.getNumSocketWrites());
            }
            agg = holder.getSocketWriteTimeReporter();
            if (agg != null) {
                agg.report(socketUsageReporter.getSocketWriteTime());
            }
            agg = holder.getNumSocketBytesWrittenReporter();
            if (agg != null) {
                agg.report(socketUsageReporter.getSocketWriteBytes());
            }
        }
    }

    public ResourceConsumptionHandler getResourceHandler() {
        return resourceHandler;
    }

    /**
     * Only reads the field and never creates an error handler, so a run that never asked for one
     * counts as having no error.
     */
    public boolean hasError() {
        return (errorHandler != null) && errorHandler.hasError();
    }

    public boolean hasSnapshotError() {
        return (errorHandler != null) && errorHandler.hasSnapshotError();
    }

    /**
     * Creates the handler at most once. The second check inside the lock on this handler makes
     * concurrent first callers share a single instance.
     */
    public ErrorHandler getErrorHandler() {
        if (errorHandler == null) {
            synchronized (this) {
                if (errorHandler == null) {
                    errorHandler = new ErrorHandler(transaction, txMonitor);
                }
            }
        }
        return errorHandler;
    }

    /**
     * Overrides the recorded start, which changes the next computeTotalTime result by the same
     * amount.
     */
    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }
}

package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics;

import com.fenvetra.ee.agent.appagent.services.resources.spi.IThreadPoolResource;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AExitComponent;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.PercentileMethodProperty;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ComponentLink;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.boot.IMetricAggregator;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.IMetricReporterFactory;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.StallConfiguration;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.metrics.BusinessTransactionMetrics;
import com.fenvetra.ee.metrics.boot.CategoryNav;
import com.fenvetra.ee.metrics.boot.PerformanceCounter;

import java.util.List;

/**
 * The metrics of one business transaction on this node: calls, response time (with percentiles
 * when enabled), errors, slow / very slow / stalled requests, normal response time, heap
 * allocations, socket usage and content length, plus the BT's exit calls and its time on thread
 * pools. Metrics are named after the BT id, so they exist only once the BT is registered
 * ({@link #registerBTCounters(long)}); before that, reports are dropped. A BT reached through a
 * caller chain (another tier called it) reports under that chain.
 *
 * The holder also keeps the BT's last-minute figures and a moving average and deviation of its
 * response time, from which its dynamic thresholds are computed.
 */
public class BTPerformanceDataHolder
{
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.BTPerformanceDataHolder");

    /** Weight of the latest minute in the moving average. */
    static final float MOVING_AVERAGE_WEIGHT = 0.25f;

    protected final long componentId;
    protected final IMetricReporterFactory aggregatorFactory;
    private final PercentileMethodProperty percentileMethodProperty;
    /**
     * Holds this BT's aggregators by metric name. It is cleared whenever the BT id or caller chain
     * changes, because both are part of every name.
     */
    protected final MetricAggregatorCache cache;

    /**
     * 0 until registered. Every reporting path returns early while it is not positive.
     */
    private volatile long btId;
    private volatile List<ComponentLink> callerChain;
    /**
     * True only while the response time aggregator exists; a null result from the cache leaves it
     * false.
     */
    private volatile boolean aggregatorsInitialized;

    private volatile IMetricAggregator responseTimeAggregator;
    private volatile IMetricAggregator callsPerMinAggregator;
    private volatile IMetricAggregator errorsPerMinAggregator;
    private volatile IMetricAggregator slowRequestsAggregator;
    private volatile IMetricAggregator extremelySlowRequestsAggregator;
    private volatile IMetricAggregator stallRequestsAggregator;
    private volatile IMetricAggregator normalResponseTimeAggregator;
    private volatile IMetricAggregator heapAllocationsAggregator;
    private volatile IMetricAggregator timeSpentCapturingAnalyticsStackTraceAggregator;
    private volatile IMetricAggregator timeSpentCollectingAnalyticsAutoDataAggregator;
    private volatile IMetricAggregator numSocketReadsReporter;
    private volatile IMetricAggregator socketReadTimeReporter;
    private volatile IMetricAggregator numSocketBytesReadReporter;
    private volatile IMetricAggregator numSocketWritesReporter;
    private volatile IMetricAggregator socketWriteTimeReporter;
    private volatile IMetricAggregator numSocketBytesWrittenReporter;
    private final PercentileAggregator percentileAggregatorForResponseTime = new PercentileAggregator();
    /**
     * Per-exit holders, keyed "exit name|target". Purge empties this map.
     */
    private final java.util.concurrent.ConcurrentHashMap<String, GeneralPerformanceDataHolder> exitHolders =
            new java.util.concurrent.ConcurrentHashMap<String, GeneralPerformanceDataHolder>();

    /**
     * Thresholds and stall configuration are set from outside and only held here.
     */
    private volatile RequestThreshold requestThreshold;
    private volatile StallConfiguration stallConfiguration;
    /**
     * Written under the lock in updateLastMinute. Volatile, so the getters see the latest minute
     * without locking.
     */
    private volatile long totalCallsForLastMinute;
    private volatile long averageResponseTimeForLastMinute;
    private volatile float movingAverageForResponseTime;
    private volatile float movingStdDevForResponseTime;
    /**
     * False until the first minute with calls seeds the moving figures.
     */
    private volatile boolean movingStatsStarted;

    public BTPerformanceDataHolder(long componentId, IMetricReporterFactory aggregatorFactory, PercentileMethodProperty percentileMethodProperty)
    {
        // Starts unregistered with id 0, so no aggregators exist until registerBTCounters.
        this(componentId, aggregatorFactory, 0L, percentileMethodProperty);
    }

    public BTPerformanceDataHolder(long componentId, IMetricReporterFactory aggregatorFactory, long btId,
                                   PercentileMethodProperty percentileMethodProperty)
    {
        this.componentId = componentId;
        this.aggregatorFactory = aggregatorFactory;
        this.percentileMethodProperty = percentileMethodProperty;
        this.cache = new MetricAggregatorCache(aggregatorFactory);
        this.btId = btId;
        // Aggregators are created at once only for a positive id, because their names carry the
        // id.
        if (btId > 0)
        {
            createAggregators();
        }
    }

    //region registration
    /**
     * The BT got its id: its metrics can now be named and created.
     */
    public synchronized void registerBTCounters(long btId)
    {
        // An id of 0 or less is ignored and leaves the current state as it is.
        if (btId <= 0)
        {
            return;
        }
        // A new id renames every metric, so the aggregators cached under the old id are dropped
        // first. With the same id, the aggregators are fetched from the cache again.
        if (this.btId != btId)
        {
            cache.clear();
            this.btId = btId;
        }
        createAggregators();
    }

    /**
     * Creates the aggregators for a BT reached through the given caller chain.
     */
    public synchronized void initAggregators(List<ComponentLink> callerChain)
    {
        // The chain is stored even before registration, so a later registerBTCounters builds its
        // names with it.
        this.callerChain = callerChain;
        if (btId > 0)
        {
            // The chain is part of every name, so the old aggregators are dropped and new ones
            // made.
            cache.clear();
            createAggregators();
        }
    }

    /**
     * Read without the lock. Being volatile, it reflects the last create or purge.
     */
    public boolean isAggregatorsInitialized()
    {
        return aggregatorsInitialized;
    }

    public long getBtId()
    {
        return btId;
    }

    private void createAggregators()
    {
        // Names come from btRoot, so btId and callerChain must be set before this runs.
        responseTimeAggregator = aggregator(BTPerformanceCounterType.AVERAGE_RESPONSE_TIME);
        callsPerMinAggregator = aggregator(BTPerformanceCounterType.CALLS_PER_MIN);
        errorsPerMinAggregator = aggregator(BTPerformanceCounterType.ERRORS_PER_MIN);
        slowRequestsAggregator = aggregator(BTPerformanceCounterType.SLOW_CALLS);
        extremelySlowRequestsAggregator = aggregator(BTPerformanceCounterType.VERY_SLOW_CALLS);
        stallRequestsAggregator = aggregator(BTPerformanceCounterType.STALL_COUNT);
        normalResponseTimeAggregator = aggregator(BTPerformanceCounterType.NORMAL_AVERAGE_RESPONSE_TIME);
        // Heap allocations and socket counts use the calls-per-minute type; times and content
        // length use the average response time type.
        heapAllocationsAggregator = counter("Heap Allocations");
        timeSpentCapturingAnalyticsStackTraceAggregator = average("Analytics Stack Trace Capture Time (ms)");
        timeSpentCollectingAnalyticsAutoDataAggregator = average("Analytics Data Collection Time (ms)");
        numSocketReadsReporter = counter("Socket Reads");
        socketReadTimeReporter = average("Socket Read Time (ms)");
        numSocketBytesReadReporter = counter("Socket Bytes Read");
        numSocketWritesReporter = counter("Socket Writes");
        socketWriteTimeReporter = average("Socket Write Time (ms)");
        numSocketBytesWrittenReporter = counter("Socket Bytes Written");
        // Only the response time aggregator is checked; if it is null, the holder counts as
        // uninitialized.
        aggregatorsInitialized = responseTimeAggregator != null;
    }

    /**
     * The BT's metric path: Business Transaction Performance|Business Transactions|component|bt,
     * followed by the caller chain when the BT was called by another tier.
     */
    protected CategoryNav btRoot()
    {
        // Builds a new nav on each call, because callers add further links.
        CategoryNav root = new CategoryNav(BusinessTransactionMetrics.BUSINESS_TRANSACTION_PERFORMANCE);
        root.addMetricLink("Business Transactions");
        root.addMetricLink(String.valueOf(componentId));
        root.addMetricLink(String.valueOf(btId));
        // The chain is read once into a local, so a concurrent initAggregators cannot change it
        // mid-build.
        List<ComponentLink> chain = callerChain;
        // Chain ids are joined by ">"; for example, components 4 then 7 give "4>7".
        if (chain != null && !chain.isEmpty())
        {
            StringBuilder sb = new StringBuilder();
            for (ComponentLink link : chain)
            {
                if (sb.length() > 0)
                {
                    sb.append(">");
                }
                sb.append(link.getFromComponentID());
            }
            root.addMetricLink("Called from", sb.toString());
        }
        return root;
    }

    private IMetricAggregator aggregator(BTPerformanceCounterType type)
    {
        return cache.get(MetricCounterUtil.generateMetricIdentifier(
                new PerformanceCounter(btRoot(), BTPerformanceCounterTypeHelper.getID(type)).getStringRepresentation(), type), null);
    }

    private IMetricAggregator counter(String name)
    {
        return cache.get(MetricCounterUtil.generateMetricIdentifier(new PerformanceCounter(btRoot(), name).getStringRepresentation(),
                BTPerformanceCounterType.CALLS_PER_MIN), null);
    }

    private IMetricAggregator average(String name)
    {
        return cache.get(MetricCounterUtil.generateMetricIdentifier(new PerformanceCounter(btRoot(), name).getStringRepresentation(),
                BTPerformanceCounterType.AVERAGE_RESPONSE_TIME), null);
    }

    /**
     * Drops the aggregators: the BT stopped being reported (excluded, deleted).
     */
    public synchronized void unregisterAggregators()
    {
        // Without a factory there is nothing to unregister from, and purge still clears the
        // fields.
        if (aggregatorFactory != null)
        {
            // Every aggregator field is listed here. A field added to createAggregators must also
            // be added here and to purge.
            IMetricAggregator[] all = {responseTimeAggregator, callsPerMinAggregator, errorsPerMinAggregator, slowRequestsAggregator,
                    extremelySlowRequestsAggregator, stallRequestsAggregator, normalResponseTimeAggregator, heapAllocationsAggregator,
                    timeSpentCapturingAnalyticsStackTraceAggregator, timeSpentCollectingAnalyticsAutoDataAggregator, numSocketReadsReporter,
                    socketReadTimeReporter, numSocketBytesReadReporter, numSocketWritesReporter, socketWriteTimeReporter,
                    numSocketBytesWrittenReporter};
            for (IMetricAggregator aggregator : all)
            {
                if (aggregator != null)
                {
                    // A failure on one aggregator is logged at debug, and the rest are still
                    // unregistered.
                    try
                    {
                        aggregatorFactory.unregisterAggregator(aggregator);
                    }
                    catch (Exception e)
                    {
                        logger.debug("Could not unregister " + aggregator, e);
                    }
                }
            }
        }
        // Purge runs even when unregistering failed.
        purge();
    }

    /**
     * Forgets every aggregator and figure; nothing is reported until the counters are created
     * again.
     */
    public synchronized void purge()
    {
        cache.clear();
        exitHolders.clear();
        responseTimeAggregator = null;
        callsPerMinAggregator = null;
        errorsPerMinAggregator = null;
        slowRequestsAggregator = null;
        extremelySlowRequestsAggregator = null;
        stallRequestsAggregator = null;
        normalResponseTimeAggregator = null;
        heapAllocationsAggregator = null;
        timeSpentCapturingAnalyticsStackTraceAggregator = null;
        timeSpentCollectingAnalyticsAutoDataAggregator = null;
        numSocketReadsReporter = null;
        socketReadTimeReporter = null;
        numSocketBytesReadReporter = null;
        numSocketWritesReporter = null;
        socketWriteTimeReporter = null;
        numSocketBytesWrittenReporter = null;
        // btId is kept, so registerBTCounters with the same id creates the aggregators again.
        aggregatorsInitialized = false;
        // Percentile samples are dropped too, so figures after a purge start fresh.
        percentileAggregatorForResponseTime.reset();
    }

    public void resetPercentileAggregator()
    {
        // Resets only the percentiles; aggregators and moving figures stay.
        percentileAggregatorForResponseTime.reset();
    }
    //endregion

    //region exit calls
    public void reportRegisteredExitCallData(ICurrentTransactionContext ctc, String toComponentId, TransactionExitPointType exitPointType,
                                             String exitPointName, List<ComponentLink> callerChain, boolean toReportARTAndErrorMetric,
                                             int timeTaken, boolean isError, boolean isElapsedTimeInNanos, CurrentExitCall currentExitCall,
                                             AExitComponent exitComponent, long heapAllocations)
    {
        // An exit component that is not resolved names its backend id instead of toComponentId.
        reportExit(exitName(exitPointType, exitPointName, currentExitCall), target(toComponentId, exitComponent), toReportARTAndErrorMetric,
                timeTaken, isError, isElapsedTimeInNanos, heapAllocations);
    }

    public void reportOOTBCustomRegisteredExitCallData(ICurrentTransactionContext ctc, String toComponentId, TransactionExitPointType exitPointType,
                                                       List<ComponentLink> callerChain, String customExitPointName,
                                                       boolean toReportARTAndErrorMetric, int timeTaken, boolean isError,
                                                       boolean isElapsedTimeInNanos, CurrentExitCall currentExitCall,
                                                       AExitComponent exitComponent, long heapAllocations)
    {
        // The custom name is used as it is, without the subtype lookup of exitName.
        reportExit(customExitPointName, target(toComponentId, exitComponent), toReportARTAndErrorMetric, timeTaken, isError,
                isElapsedTimeInNanos, heapAllocations);
    }

    /**
     * An exit call whose backend is not registered yet: it is reported under the backend's name.
     */
    public void reportUnregisteredExitCallData(ICurrentTransactionContext ctc, ExitCallInfo exitCallInfo, TransactionExitPointType exitPointType,
                                               String exitPointName, List<ComponentLink> callerChain, boolean toReportARTAndErrorMetric,
                                               int timeTaken, boolean isError, boolean isElapsedTimeInNanos, CurrentExitCall currentExitCall,
                                               AExitComponent exitComponent, long heapAllocations)
    {
        // Without info there is no display name to report under, so the call is dropped.
        if (exitCallInfo == null)
        {
            return;
        }
        reportExit(exitName(exitPointType, exitPointName, currentExitCall), exitCallInfo.getDisplayName(), toReportARTAndErrorMetric,
                timeTaken, isError, isElapsedTimeInNanos, heapAllocations);
    }

    public void reportOOTBCustomUnregisteredExitCallData(ICurrentTransactionContext ctc, ExitCallInfo exitCallInfo,
                                                         TransactionExitPointType exitPointType, List<ComponentLink> callerChain,
                                                         String customExitPointName, boolean toReportARTAndErrorMetric, int timeTaken,
                                                         boolean isError, boolean isElapsedTimeInNanos, CurrentExitCall currentExitCall,
                                                         AExitComponent exitComponent, long heapAllocations)
    {
        if (exitCallInfo == null)
        {
            return;
        }
        reportExit(customExitPointName, exitCallInfo.getDisplayName(), toReportARTAndErrorMetric, timeTaken, isError, isElapsedTimeInNanos,
                heapAllocations);
    }

    /**
     * A call that came in from another component over an exit of the given type (the receiving
     * side of an in-process or messaging exit).
     */
    public void reportRegisteredIncomingExitCallData(ICurrentTransactionContext ctc, String fromComponentId, TransactionExitPointType exitPointType,
                                                     String exitPointName, List<ComponentLink> callerChain, boolean toReportARTAndErrorMetric,
                                                     int timeTaken, boolean isError, boolean isElapsedTimeInNanos, CurrentExitCall currentExitCall,
                                                     AExitComponent exitComponent, long heapAllocations)
    {
        // The "From:" prefix keeps incoming calls apart from outgoing calls to the same component.
        reportExit(exitName(exitPointType, exitPointName, currentExitCall), "From:" + fromComponentId, toReportARTAndErrorMetric, timeTaken,
                isError, isElapsedTimeInNanos, heapAllocations);
    }

    /**
     * The name an exit call's metrics are grouped under; the subtype for generic exit types.
     */
    protected String exitName(TransactionExitPointType exitPointType, String exitPointName, CurrentExitCall currentExitCall)
    {
        // Order: the call's subtype first, then the type's name, and the given name only when the
        // type is null.
        if (currentExitCall != null && currentExitCall.getExitSubtype() != null)
        {
            return currentExitCall.getExitSubtype();
        }
        return exitPointType != null ? exitPointType.name() : exitPointName;
    }

    private static String target(String toComponentId, AExitComponent exitComponent)
    {
        // An unresolved backend is named by its backend id. Anything else, including a null exit
        // component, is named by toComponentId, which gives "Component:null" when that is null.
        if (exitComponent != null && !exitComponent.isResolved())
        {
            return "Backend:" + exitComponent.getBackendIdString();
        }
        return "Component:" + toComponentId;
    }

    private void reportExit(String exitName, String target, boolean toReportARTAndErrorMetric, int timeTaken, boolean isError,
                            boolean isElapsedTimeInNanos, long heapAllocations)
    {
        // target() never returns null, but a null display name drops the call.
        if (btId <= 0 || target == null)
        {
            return;
        }
        CategoryNav prefix = btRoot();
        prefix.addMetricLink("Exit Call", String.valueOf(exitName));
        prefix.addMetricLink("To", target);
        // Every call counts, even when its time and error are not reported.
        cache.report(name(prefix, BTPerformanceCounterType.CALLS_PER_MIN), BTPerformanceCounterType.CALLS_PER_MIN, 1L);
        if (toReportARTAndErrorMetric)
        {
            // Time is converted to ms when it was measured in nanoseconds.
            cache.report(name(prefix, BTPerformanceCounterType.AVERAGE_RESPONSE_TIME), BTPerformanceCounterType.AVERAGE_RESPONSE_TIME,
                    MetricAggregatorCache.toMillis(timeTaken, isElapsedTimeInNanos));
            // Errors are counted only together with the response time.
            if (isError)
            {
                cache.report(name(prefix, BTPerformanceCounterType.ERRORS_PER_MIN), BTPerformanceCounterType.ERRORS_PER_MIN, 1L);
            }
        }
        // Zero or negative allocation counts add no metric.
        if (heapAllocations > 0)
        {
            cache.report(new PerformanceCounter(prefix, "Heap Allocations").getStringRepresentation(), BTPerformanceCounterType.CALLS_PER_MIN,
                    heapAllocations);
        }
    }

    private static String name(CategoryNav prefix, BTPerformanceCounterType type)
    {
        return new PerformanceCounter(prefix, BTPerformanceCounterTypeHelper.getID(type)).getStringRepresentation();
    }
    //endregion

    /**
     * The holder of one exit of the BT (by exit name and target), for exit calls that are counted
     * per transaction and reported in one go; null before the BT is registered.
     */
    public GeneralPerformanceDataHolder getRegisteredExitCallPerfDataHolder(String toComponentId, TransactionExitPointType exitPointType,
                                                                            List<ComponentLink> callerChain, String exitPointName,
                                                                            boolean isAsync, AExitComponent exitComponent)
    {
        // Returns null before registration; callers must handle that.
        if (btId <= 0)
        {
            return null;
        }
        // Unlike exitName, this uses no subtype: the given name, otherwise the type's name, which
        // is "null" for a null type.
        String name = exitPointName != null ? exitPointName : String.valueOf(exitPointType);
        String target = target(toComponentId, exitComponent);
        // Keyed by name and target, for example "HTTP|Component:12". The same pair always gets the
        // same holder.
        String key = name + "|" + target;
        GeneralPerformanceDataHolder holder = exitHolders.get(key);
        if (holder == null)
        {
            CategoryNav prefix = btRoot();
            prefix.addMetricLink("Exit Call", name);
            prefix.addMetricLink("To", target);
            GeneralPerformanceDataHolder fresh = new GeneralPerformanceDataHolder(cache, prefix);
            // putIfAbsent settles a race on first use: the losing thread drops its holder and uses
            // the winner's.
            holder = exitHolders.putIfAbsent(key, fresh);
            if (holder == null)
            {
                holder = fresh;
            }
        }
        return holder;
    }

    /**
     * Time the BT's work ran on a thread pool.
     */
    public void incrementTimeRunningOnThreadPool(String componentIdString, IThreadPoolResource threadPool, List<ComponentLink> callerChain,
                                                 long timeInMillis, ICurrentTransactionContext ctc)
    {
        // Dropped before registration and for non-positive times.
        if (btId <= 0 || timeInMillis <= 0)
        {
            return;
        }
        CategoryNav prefix = btRoot();
        // The pool's toString names the metric path.
        prefix.addMetricLink("Thread Pools", String.valueOf(threadPool));
        cache.report(new PerformanceCounter(prefix, "Time Running (ms)").getStringRepresentation(), BTPerformanceCounterType.CALLS_PER_MIN,
                timeInMillis);
    }

    /**
     * Content length of the BT's requests under the given caller chain; null before registration.
     */
    public IMetricAggregator getContentLengthAggregator(List<ComponentLink> callerChain)
    {
        if (btId <= 0)
        {
            return null;
        }
        // Registered as an average under the BT's own path.
        return average("Content Length");
    }

    //region last minute and moving figures
    /**
     * Feeds the figures of the minute that ended: calls and average response time. The moving
     * average and deviation of the response time follow minutes that had calls.
     */
    public synchronized void updateLastMinute(long totalCalls, long averageResponseTime)
    {
        // Last-minute figures are kept even for a minute without calls, but such a minute leaves
        // the moving figures unchanged.
        this.totalCallsForLastMinute = totalCalls;
        this.averageResponseTimeForLastMinute = averageResponseTime;
        if (totalCalls <= 0)
        {
            return;
        }
        if (!movingStatsStarted)
        {
            // The first minute with calls seeds the average with its own value and a deviation of
            // 0.
            movingAverageForResponseTime = averageResponseTime;
            movingStdDevForResponseTime = 0f;
            movingStatsStarted = true;
            return;
        }
        float previousAverage = movingAverageForResponseTime;
        float diff = averageResponseTime - previousAverage;
        // Exponential moving average. For example, a previous 100 ms and a minute of 200 ms give
        // 100 + 0.25 * 100 = 125.
        movingAverageForResponseTime = previousAverage + MOVING_AVERAGE_WEIGHT * diff;
        // With no change the variance shrinks by a factor of 0.75 each minute; for example, a
        // deviation of 40 becomes about 34.6.
        float previousVariance = movingStdDevForResponseTime * movingStdDevForResponseTime;
        // Weighted variance update. With a previous deviation of 0 and a diff of 100, the variance
        // is 0.75 * (0 + 0.25 * 10000) = 1875, a deviation of about 43.3.
        float variance = (1 - MOVING_AVERAGE_WEIGHT) * (previousVariance + MOVING_AVERAGE_WEIGHT * diff * diff);
        movingStdDevForResponseTime = (float) Math.sqrt(variance);
    }

    public long getTotalCallsForLastMinute()
    {
        return totalCallsForLastMinute;
    }

    public long getAverageResponseTimeForLastMinute()
    {
        return averageResponseTimeForLastMinute;
    }

    public float getMovingAverageForResponseTime()
    {
        return movingAverageForResponseTime;
    }

    public float getMovingStdDevForResponseTime()
    {
        return movingStdDevForResponseTime;
    }
    //endregion

    //region configuration
    public RequestThreshold getRequestThreshold()
    {
        return requestThreshold;
    }

    public void setRequestThreshold(RequestThreshold requestThreshold)
    {
        this.requestThreshold = requestThreshold;
    }

    public StallConfiguration getStallConfiguration()
    {
        return stallConfiguration;
    }

    public void setStallConfiguration(StallConfiguration stallConfiguration)
    {
        this.stallConfiguration = stallConfiguration;
    }

    public PercentileMethodProperty getPercentileMethodProperty()
    {
        return percentileMethodProperty;
    }
    //endregion

    //region aggregators
    public IMetricAggregator getResponseTimeAggregator()
    {
        // These getters return null before registration and after purge; callers must check.
        return responseTimeAggregator;
    }

    public IMetricAggregator getCallsPerMinAggregator()
    {
        return callsPerMinAggregator;
    }

    public IMetricAggregator getErrorsPerMinAggregator()
    {
        return errorsPerMinAggregator;
    }

    public IMetricAggregator getSlowRequestsAggregator()
    {
        return slowRequestsAggregator;
    }

    public IMetricAggregator getExtremelySlowRequestsAggregator()
    {
        return extremelySlowRequestsAggregator;
    }

    public IMetricAggregator getStallRequestsAggregator()
    {
        return stallRequestsAggregator;
    }

    public IMetricAggregator getNormalResponseTimeAggregator()
    {
        return normalResponseTimeAggregator;
    }

    public IMetricAggregator getHeapAllocationsAggregator()
    {
        return heapAllocationsAggregator;
    }

    public IMetricAggregator getTimeSpentCapturingAnalyticsStackTraceAggregator()
    {
        return timeSpentCapturingAnalyticsStackTraceAggregator;
    }

    public IMetricAggregator getTimeSpentCollectingAnalyticsAutoDataAggregator()
    {
        return timeSpentCollectingAnalyticsAutoDataAggregator;
    }

    public PercentileAggregator getPercentileAggregatorFoResponseTime()
    {
        return percentileAggregatorForResponseTime;
    }

    public IMetricAggregator getNumSocketReadsReporter()
    {
        return numSocketReadsReporter;
    }

    public IMetricAggregator getSocketReadTimeReporter()
    {
        return socketReadTimeReporter;
    }

    public IMetricAggregator geNumSocketBytesReadReporter()
    {
        return numSocketBytesReadReporter;
    }

    public IMetricAggregator getNumSocketWritesReporter()
    {
        return numSocketWritesReporter;
    }

    public IMetricAggregator getSocketWriteTimeReporter()
    {
        return socketWriteTimeReporter;
    }

    public IMetricAggregator getNumSocketBytesWrittenReporter()
    {
        return numSocketBytesWrittenReporter;
    }
    //endregion

    @Override
    public String toString()
    {
        return "BTPerformanceDataHolder{component=" + componentId + ", bt=" + btId + ", initialized=" + aggregatorsInitialized + "}";
    }
}

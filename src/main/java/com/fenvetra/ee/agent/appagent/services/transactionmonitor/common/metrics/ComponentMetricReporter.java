package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics;

import com.fenvetra.ee.agent.appagent.kernel.nonboot.spi.IMetricHandler;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AExitComponent;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ResourceUsageHolder;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ComponentLink;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.boot.IMetricAggregator;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricOverflowException;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricReporterTypeMismatchException;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.metrics.BusinessTransactionMetrics;
import com.fenvetra.ee.metrics.boot.CategoryNav;
import com.fenvetra.ee.metrics.boot.PerformanceCounter;

import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The tier-wide metrics of this node under "Overall Application Performance": calls leaving the
 * component per exit type and target, calls coming in per caller, load, slow, very slow and
 * stalled requests, heap allocations, time spent on thread pools and in other resources.
 */
@Singleton
public class ComponentMetricReporter
{
    private final IMetricHandler metricHandler;
    private final IConfigManager configManager;
    private final MetricAggregatorCache cache;
    private final GeneralPerformanceDataHolder componentPerformanceDataHolder = new GeneralPerformanceDataHolder();
    /**
     * Keyed by "exit name|target"; see getOOTBCustomRegisteredExitCallData.
     */
    private final java.util.concurrent.ConcurrentHashMap<String, GeneralPerformanceDataHolder> exitHolders =
            new java.util.concurrent.ConcurrentHashMap<String, GeneralPerformanceDataHolder>();

    @Inject
    public ComponentMetricReporter(IMetricHandler metricHandler, IConfigManager configManager)
    {
        this.metricHandler = metricHandler;
        this.configManager = configManager;
        this.cache = new MetricAggregatorCache(metricHandler == null ? null : metricHandler.getAggregatorFactory());
    }

    /**
     * Read on every report, so metrics land under 0 until a configuration channel exists.
     */
    private long componentId()
    {
        IConfigurationChannel channel = configManager == null ? null : configManager.getIConfigChannel();
        return channel == null ? 0L : channel.getComponentID();
    }

    /**
     * Callers append links to the returned path, so each report needs a fresh instance. A shared
     * one would keep collecting links.
     */
    private CategoryNav root()
    {
        CategoryNav root = new CategoryNav(BusinessTransactionMetrics.MONITOR_NAME);
        root.addMetricLink(String.valueOf(componentId()));
        return root;
    }

    private void report(CategoryNav prefix, String counterName, BTPerformanceCounterType type, long value)
    {
        // The full counter path is the cache key, so the same prefix and name always reach the
        // same aggregator.
        cache.report(new PerformanceCounter(prefix, counterName).getStringRepresentation(), type, value);
    }

    private void report(CategoryNav prefix, BTPerformanceCounterType type, long value)
    {
        report(prefix, BTPerformanceCounterTypeHelper.getID(type), type, value);
    }

    //region exit calls
    /**
     * A call from this component to a registered backend or tier ended: calls per minute always,
     * response time and errors when they are to be reported for this call.
     */
    public void reportRegisteredExitCallData(ICurrentTransactionContext ctc, List<ComponentLink> callerChain, String toComponentId,
                                             TransactionExitPointType exitPointType, String exitPointName, boolean toReportARTAndErrorMetric,
                                             int timeTaken, boolean isError, boolean isElapsedTimeInNanos, CurrentExitCall currentExitCall,
                                             AExitComponent exitComponent, long heapAllocations)
    {
        // The current exit call's subtype takes precedence over exitPointName.
        String subtype = currentExitCall != null ? currentExitCall.getExitSubtype() : exitPointName;
        reportExit(exitPointType, subtype, null, toComponentId, exitComponent, toReportARTAndErrorMetric, timeTaken, isError,
                isElapsedTimeInNanos, heapAllocations);
    }

    public void reportOOTBCustomRegisteredExitCallData(ICurrentTransactionContext ctc, String toComponentId, TransactionExitPointType exitPointType,
                                                       List<ComponentLink> callerChain, String customExitPointName,
                                                       boolean toReportARTAndErrorMetric, int timeTaken, boolean isError,
                                                       boolean isElapsedTimeInNanos, CurrentExitCall currentExitCall,
                                                       AExitComponent exitComponent, long heapAllocations)
    {
        reportExit(exitPointType, null, customExitPointName, toComponentId, exitComponent, toReportARTAndErrorMetric, timeTaken, isError,
                isElapsedTimeInNanos, heapAllocations);
    }

    public void reportOOTBCustomRegisteredExitCallData(ICurrentTransactionContext ctc, String toComponentId, TransactionExitPointType exitPointType,
                                                       List<ComponentLink> callerChain, String customExitPointName,
                                                       boolean toReportARTAndErrorMetric, int timeTaken, boolean isError,
                                                       boolean isElapsedTimeInNanos, CurrentExitCall currentExitCall,
                                                       AExitComponent exitComponent)
    {
        // Heap allocations come from the current exit call. Without one they are 0 and no heap
        // metric is reported.
        reportOOTBCustomRegisteredExitCallData(ctc, toComponentId, exitPointType, callerChain, customExitPointName, toReportARTAndErrorMetric,
                timeTaken, isError, isElapsedTimeInNanos, currentExitCall, exitComponent,
                currentExitCall == null ? 0L : currentExitCall.getHeapAllocationsInExit());
    }

    private void reportExit(TransactionExitPointType exitPointType, String subtype, String customExitPointId, String toComponentId,
                            AExitComponent exitComponent, boolean toReportARTAndErrorMetric, int timeTaken, boolean isError,
                            boolean isElapsedTimeInNanos, long heapAllocations)
    {
        // Without a target nothing is reported, not even the call count.
        if (toComponentId == null)
        {
            return;
        }
        long reporting = componentId();
        // The call count is always reported. Response time and errors only when
        // toReportARTAndErrorMetric is set, so errors are never counted without the response time.
        reportExitCounter(new ComponentExitCallPerformanceCounter(reporting, null, BTPerformanceCounterType.CALLS_PER_MIN, exitPointType,
                subtype, toComponentId, customExitPointId, exitComponent), 1L);
        if (toReportARTAndErrorMetric)
        {
            reportExitCounter(new ComponentExitCallPerformanceCounter(reporting, null, BTPerformanceCounterType.AVERAGE_RESPONSE_TIME,
                    exitPointType, subtype, toComponentId, customExitPointId, exitComponent),
                    MetricAggregatorCache.toMillis(timeTaken, isElapsedTimeInNanos));
            if (isError)
            {
                reportExitCounter(new ComponentExitCallPerformanceCounter(reporting, null, BTPerformanceCounterType.ERRORS_PER_MIN,
                        exitPointType, subtype, toComponentId, customExitPointId, exitComponent), 1L);
            }
        }
        if (heapAllocations > 0)
        {
            CategoryNav prefix = root();
            // This path uses the custom exit id or the exit type, never the subtype. The target is
            // used unformatted, so it can differ from the exit counter's path.
            prefix.addMetricLink("Exit Call", String.valueOf(customExitPointId != null ? customExitPointId : exitPointType));
            prefix.addMetricLink("To", toComponentId);
            report(prefix, "Heap Allocations", BTPerformanceCounterType.CALLS_PER_MIN, heapAllocations);
        }
    }

    private void reportExitCounter(ComponentExitCallPerformanceCounter counter, long value)
    {
        // A null aggregator drops the value silently.
        IMetricAggregator aggregator = cache.get(counter.generateMetricIdentifier(), counter.generateOtherMetricIdentifiers());
        if (aggregator != null)
        {
            aggregator.report(value, false);
        }
    }
    //endregion

    /**
     * A batch of calls from this component to a registered backend or tier, as another runtime
     * reports them (total time, calls, errors, min and max).
     */
    public void addToComponentExitCallOccurrence(List<ComponentLink> callerChain, TransactionExitPointType exitPointType, String exitPointSubtype,
                                                 long backendId, String toComponentId, boolean componentIsForeignAppId, int timeTaken,
                                                 boolean isError, boolean toReportARTAndErrorMetric, int calls, int errors, int minCallTime,
                                                 int maxCallTime)
            throws MetricReporterTypeMismatchException, MetricOverflowException
    {
        CategoryNav prefix = root();
        prefix.addMetricLink("Exit Call", exitPointSubtype != null ? exitPointSubtype : String.valueOf(exitPointType));
        prefix.addMetricLink("To", (componentIsForeignAppId ? "App:" : "Component:") + toComponentId);
        // With the flag set, the whole batch is reported: time, calls, errors, min and max.
        // Without it, only the call count, and only when it is positive.
        if (toReportARTAndErrorMetric)
        {
            cache.reportCallBatch(prefix, timeTaken, calls, errors, minCallTime, maxCallTime);
        }
        else if (calls > 0)
        {
            cache.reportStrict(MetricAggregatorCache.counterName(prefix, BTPerformanceCounterType.CALLS_PER_MIN),
                    BTPerformanceCounterType.CALLS_PER_MIN, calls, calls, 0, 0);
        }
    }

    /**
     * The tier-wide holder of one exit (by exit name and target), for exit calls counted per
     * transaction and reported in one go.
     */
    public GeneralPerformanceDataHolder getOOTBCustomRegisteredExitCallData(String toComponentId, TransactionExitPointType exitPointType,
                                                                           List<ComponentLink> callerChain, String exitPointName,
                                                                           boolean isAsync, AExitComponent exitComponent)
    {
        String name = exitPointName != null ? exitPointName : String.valueOf(exitPointType);
        // A null target gives the key "name|null".
        String key = name + "|" + toComponentId;
        GeneralPerformanceDataHolder holder = exitHolders.get(key);
        if (holder == null)
        {
            CategoryNav prefix = root();
            prefix.addMetricLink("Exit Call", name);
            // The path comes from the exitComponent of the first call for this key. Later calls
            // with the same key reuse it.
            prefix.addMetricLink("To", com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitComponentHelper.constructFormattedExitComponentIdentifier(exitComponent, toComponentId));
            GeneralPerformanceDataHolder fresh = new GeneralPerformanceDataHolder(cache, prefix);
            // Two threads may both build a holder. Only the first stored one is kept and returned
            // to both.
            holder = exitHolders.putIfAbsent(key, fresh);
            if (holder == null)
            {
                holder = fresh;
            }
        }
        return holder;
    }

    //region incoming calls and request outcomes
    public void addToIncomingCallOccurrence(String fromComponentId, List<ComponentLink> callerChain, TransactionExitPointType exitPointType)
    {
        addToIncomingCallOccurrence(fromComponentId, callerChain, exitPointType, null);
    }

    /**
     * A call from another component came in over the given exit type.
     */
    public void addToIncomingCallOccurrence(String fromComponentId, List<ComponentLink> callerChain, TransactionExitPointType exitPointType,
                                            String exitPointSubtype)
    {
        CategoryNav prefix = root();
        // String.valueOf turns a null caller into the link "null" instead of failing.
        prefix.addMetricLink("From", String.valueOf(fromComponentId));
        prefix.addMetricLink("Call", exitPointSubtype != null ? exitPointSubtype : String.valueOf(exitPointType));
        report(prefix, BTPerformanceCounterType.CALLS_PER_MIN, 1L);
    }

    /**
     * A request of this component ended after the given time (ms).
     */
    public void addToComponentLoadOccurrence(int timeTaken, ICurrentTransactionContext context)
    {
        CategoryNav prefix = root();
        report(prefix, BTPerformanceCounterType.CALLS_PER_MIN, 1L);
        report(prefix, BTPerformanceCounterType.AVERAGE_RESPONSE_TIME, timeTaken);
        // The component holder gets the same calls, so its figures match the reported load.
        componentPerformanceDataHolder.reportCall(null, timeTaken, false);
    }

    /**
     * The component's per-minute load figures (calls, response time) as this reporter saw them.
     */
    public GeneralPerformanceDataHolder getComponentPerformanceDataHolder()
    {
        return componentPerformanceDataHolder;
    }

    public void addToComponentSlowOccurance(ICurrentTransactionContext context)
    {
        report(root(), BTPerformanceCounterType.SLOW_CALLS, 1L);
    }

    public void addToComponentVerySlowOccurance(ICurrentTransactionContext context)
    {
        report(root(), BTPerformanceCounterType.VERY_SLOW_CALLS, 1L);
    }

    public void addToComponentStallOccurance(ICurrentTransactionContext context)
    {
        report(root(), BTPerformanceCounterType.STALL_COUNT, 1L);
    }

    public void addToComponentHeapAllocations(long numHeapAllocations, ICurrentTransactionContext context)
    {
        // Zero or negative counts are skipped.
        if (numHeapAllocations > 0)
        {
            // Reported with the calls-per-minute counter type, with the allocation count as the
            // value.
            report(root(), "Heap Allocations", BTPerformanceCounterType.CALLS_PER_MIN, numHeapAllocations);
        }
    }
    //endregion

    //region resources
    public void incrementTimeRunningOnThreadPool(long timeInMillis)
    {
        // Zero or negative times are skipped.
        if (timeInMillis > 0)
        {
            CategoryNav prefix = root();
            prefix.addMetricLink("Thread Pools");
            report(prefix, "Time Running (ms)", BTPerformanceCounterType.CALLS_PER_MIN, timeInMillis);
        }
    }

    /**
     * Adds the time the ended request spent in each resource to the resource's counter.
     */
    public void updateResourceMetricsForTranEnd(ResourceUsageHolder holder)
    {
        if (holder == null || holder.isEmpty())
        {
            return;
        }
        for (Map.Entry<String, Long> e : holder.getTimeByResource().entrySet())
        {
            CategoryNav prefix = root();
            prefix.addMetricLink("Resources", e.getKey());
            // One counter per resource; a null time is reported as 0.
            report(prefix, "Time Spent (ms)", BTPerformanceCounterType.CALLS_PER_MIN, e.getValue() == null ? 0L : e.getValue());
        }
    }
    //endregion

    /**
     * Forgets every aggregator; they are created again from the current factory.
     */
    public void onTransactionMonitorHotDisable()
    {
        // The aggregators and both kinds of holders are cleared before the factory is replaced.
        // Aggregators created afterwards come from the handler's current factory.
        cache.clear();
        componentPerformanceDataHolder.clear();
        exitHolders.clear();
        cache.setFactory(metricHandler == null ? null : metricHandler.getAggregatorFactory());
    }
}

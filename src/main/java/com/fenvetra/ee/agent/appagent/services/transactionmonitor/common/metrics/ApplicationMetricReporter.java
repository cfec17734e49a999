package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics;

import com.fenvetra.ee.agent.appagent.kernel.nonboot.spi.IMetricHandler;
import com.fenvetra.ee.agent.appagent.services.resources.spi.IThreadPoolResource;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ResourceUsageHolder;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.metrics.BusinessTransactionMetrics;
import com.fenvetra.ee.metrics.boot.CategoryNav;
import com.fenvetra.ee.metrics.boot.PerformanceCounter;

import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The application-wide metrics this node contributes to, under "Overall Application Performance":
 * load and response time, slow / very slow / stalled requests, normal response time, heap
 * allocations, resource and thread pool time, and errors per error (application diagnostic data)
 * id. While the transaction monitor is hot disabled nothing is reported.
 */
@Singleton
public class ApplicationMetricReporter
{
    private final IMetricHandler metricHandler;
    private final MetricAggregatorCache cache;
    /**
     * Starts enabled. Hot disable turns it off, and reports are dropped until hot enable.
     */
    private volatile boolean enabled = true;

    @Inject
    public ApplicationMetricReporter(IMetricHandler metricHandler)
    {
        this.metricHandler = metricHandler;
        // A null metric handler gives the cache a null factory.
        this.cache = new MetricAggregatorCache(metricHandler == null ? null : metricHandler.getAggregatorFactory());
    }

    private static CategoryNav root()
    {
        // Builds a fresh nav on each call, because callers add links to it.
        return new CategoryNav(BusinessTransactionMetrics.MONITOR_NAME);
    }

    private void report(CategoryNav prefix, String counterName, BTPerformanceCounterType type, long value)
    {
        if (enabled)
        {
            // The counter name is the full path, for example the root followed by "Calls per
            // Minute".
            cache.report(new PerformanceCounter(prefix, counterName).getStringRepresentation(), type, value);
        }
    }

    private void report(BTPerformanceCounterType type, long value)
    {
        report(root(), BTPerformanceCounterTypeHelper.getID(type), type, value);
    }

    public void addToApplicationLoadOccurrence(int timeTaken, ICurrentTransactionContext context)
    {
        // Reports one call, plus its time under the response time metric.
        report(BTPerformanceCounterType.CALLS_PER_MIN, 1L);
        report(BTPerformanceCounterType.AVERAGE_RESPONSE_TIME, timeTaken);
    }

    public void addToApplicationStalls(ICurrentTransactionContext context)
    {
        report(BTPerformanceCounterType.STALL_COUNT, 1L);
    }

    public void addToCriticalScorecardCounter(ICurrentTransactionContext context)
    {
        report(BTPerformanceCounterType.VERY_SLOW_CALLS, 1L);
    }

    public void addToWarningScorecardCounter(ICurrentTransactionContext context)
    {
        report(BTPerformanceCounterType.SLOW_CALLS, 1L);
    }

    public void addToNormalAverageResponseTimeCounter(int timeTaken, ICurrentTransactionContext context)
    {
        report(BTPerformanceCounterType.NORMAL_AVERAGE_RESPONSE_TIME, timeTaken);
    }

    public void addToApplicationHeapAllocations(long numHeapAllocations, ICurrentTransactionContext context)
    {
        if (numHeapAllocations > 0)
        {
            // Counted under the calls-per-minute type. Zero or negative counts are not reported.
            report(root(), "Heap Allocations", BTPerformanceCounterType.CALLS_PER_MIN, numHeapAllocations);
        }
    }

    public void updateResourceMetricsForTranEnd(ResourceUsageHolder holder)
    {
        // A null or empty holder has nothing to report.
        if (holder == null || holder.isEmpty())
        {
            return;
        }
        for (Map.Entry<String, Long> e : holder.getTimeByResource().entrySet())
        {
            CategoryNav prefix = root();
            prefix.addMetricLink("Resources", e.getKey());
            // Reports one metric per resource name; a null time is reported as 0.
            report(prefix, "Time Spent (ms)", BTPerformanceCounterType.CALLS_PER_MIN, e.getValue() == null ? 0L : e.getValue());
        }
    }

    public void incrementTimeRunningOnThreadPool(IThreadPoolResource threadPool, String componentId, long timeInMillis)
    {
        // Non-positive times are skipped.
        if (timeInMillis <= 0)
        {
            return;
        }
        CategoryNav prefix = root();
        // The pool's toString names the metric, and a null pool gives "null".
        prefix.addMetricLink("Thread Pools", String.valueOf(threadPool));
        report(prefix, "Time Running (ms)", BTPerformanceCounterType.CALLS_PER_MIN, timeInMillis);
    }

    /**
     * Errors of one kind (registered error id) seen during the last minute.
     */
    public void reportError(long addId, long count)
    {
        // Zero or negative counts are skipped, so an error id with no errors produces no metric.
        if (count <= 0)
        {
            return;
        }
        CategoryNav prefix = root();
        prefix.addMetricLink("Errors", String.valueOf(addId));
        report(prefix, BTPerformanceCounterTypeHelper.getID(BTPerformanceCounterType.ERRORS_PER_MIN), BTPerformanceCounterType.ERRORS_PER_MIN,
                count);
    }

    public void onTransactionMonitorHotDisable()
    {
        // Disabled before clearing, so reports after the clear are dropped instead of refilling
        // the cache.
        enabled = false;
        cache.clear();
    }

    public void onTransactionMonitorHotEnable()
    {
        // The factory is fetched again before reports resume, so no report reaches the cache under
        // the old factory.
        cache.setFactory(metricHandler == null ? null : metricHandler.getAggregatorFactory());
        enabled = true;
    }
}

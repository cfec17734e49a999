package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics;

import com.fenvetra.ee.agent.appagent.kernel.nonboot.spi.IMetricHandler;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.metrics.BusinessTransactionMetrics;
import com.fenvetra.ee.metrics.boot.CategoryNav;
import com.fenvetra.ee.metrics.boot.PerformanceCounter;

/**
 * Reports calls to backends that are not resolved to a tier under the backends tree: per exit
 * type and backend name, calls per minute always, response time and errors for every call.
 */
public class BackendMetricReporter
{
    private final IMetricHandler metricHandler;
    private final MetricAggregatorCache cache;

    public BackendMetricReporter(IMetricHandler metricHandler)
    {
        this.metricHandler = metricHandler;
        // The factory is taken once here and replaced only by onTransactionMonitorHotDisable.
        this.cache = new MetricAggregatorCache(metricHandler == null ? null : metricHandler.getAggregatorFactory());
    }

    public void reportExitCallData(TransactionExitPointType exitPointType, String exitPointName, int timeTaken, boolean isError)
    {
        CategoryNav prefix = new CategoryNav(BusinessTransactionMetrics.BACKENDS_METRICS_PREFIX);
        // Calls without a name share one metric per exit type.
        prefix.addMetricLink(exitPointName != null ? exitPointName : String.valueOf(exitPointType));
        // Every call is counted; timeTaken is reported as given, with no unit conversion.
        cache.report(name(prefix, BTPerformanceCounterType.CALLS_PER_MIN), BTPerformanceCounterType.CALLS_PER_MIN, 1L);
        cache.report(name(prefix, BTPerformanceCounterType.AVERAGE_RESPONSE_TIME), BTPerformanceCounterType.AVERAGE_RESPONSE_TIME, timeTaken);
        if (isError)
        {
            cache.report(name(prefix, BTPerformanceCounterType.ERRORS_PER_MIN), BTPerformanceCounterType.ERRORS_PER_MIN, 1L);
        }
    }

    private static String name(CategoryNav prefix, BTPerformanceCounterType type)
    {
        return new PerformanceCounter(prefix, BTPerformanceCounterTypeHelper.getID(type)).getStringRepresentation();
    }

    /**
     * Forgets the aggregators; they are created again (from the current factory) on the next call.
     */
    public void onTransactionMonitorHotDisable()
    {
        cache.clear();
        // Aggregators created after this come from the handler's current factory.
        cache.setFactory(metricHandler == null ? null : metricHandler.getAggregatorFactory());
    }
}

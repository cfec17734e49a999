package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics;

import com.fenvetra.ee.agent.appagent.kernel.nonboot.spi.IMetricHandler;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.infopoint.InformationPointRuleContext;
import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.boot.IMetricAggregator;
import com.fenvetra.ee.metrics.boot.CategoryNav;
import com.fenvetra.ee.metrics.boot.PerformanceCounter;

/**
 * Metrics of information points (instrumented methods reported on their own, outside business
 * transactions): calls, average response time and errors per information point, and the custom
 * metrics defined on them, summed or averaged.
 */
public class InfoPointMetricReporter
{
    /**
     * Root category of every information point metric; each point's metrics sit one link below it.
     */
    static final String INFORMATION_POINTS = "Information Points";

    private final IMetricHandler metricHandler;
    private final MetricAggregatorCache cache;

    public InfoPointMetricReporter(IMetricHandler metricHandler)
    {
        this.metricHandler = metricHandler;
        // With a null handler the cache has no factory, so every lookup returns null and nothing
        // is reported.
        this.cache = new MetricAggregatorCache(metricHandler == null ? null : metricHandler.getAggregatorFactory());
    }

    private static CategoryNav prefix(String infoPointId, InformationPointRuleContext context)
    {
        CategoryNav prefix = new CategoryNav(INFORMATION_POINTS);
        // The rule's name wins over the id. When both are null, String.valueOf makes the link the
        // text "null".
        String name = context != null && context.getName() != null ? context.getName() : infoPointId;
        prefix.addMetricLink(String.valueOf(name));
        return prefix;
    }

    /**
     * A batch of calls of the information point.
     *
     * @param timeTaken the total time of the calls, ms
     */
    public void addToLoadOccurrence(int timeTaken, int calls, int errors, String infoPointId, InformationPointRuleContext context)
    {
        // A batch without calls reports nothing, errors included; this also keeps the divisions by
        // calls below from dividing by zero.
        if (calls <= 0)
        {
            return;
        }
        CategoryNav prefix = prefix(infoPointId, context);
        cache.report(MetricAggregatorCache.counterName(prefix, BTPerformanceCounterType.CALLS_PER_MIN), BTPerformanceCounterType.CALLS_PER_MIN,
                calls);
        // Looked up directly rather than through cache.report, because the average needs the sum,
        // count, min and max form of report.
        IMetricAggregator art = cache.get(MetricCounterUtil.generateMetricIdentifier(
                MetricAggregatorCache.counterName(prefix, BTPerformanceCounterType.AVERAGE_RESPONSE_TIME),
                BTPerformanceCounterType.AVERAGE_RESPONSE_TIME), null);
        if (art != null)
        {
            // Min and max are both the integer average per call, since single call times are not
            // known here: 300 ms over 3 calls reports sum 300, count 3, min 100, max 100.
            art.report(timeTaken, calls, timeTaken / calls, timeTaken / calls);
        }
        // The errors metric is only looked up, and so only created, once a batch has errors.
        if (errors > 0)
        {
            cache.report(MetricAggregatorCache.counterName(prefix, BTPerformanceCounterType.ERRORS_PER_MIN), BTPerformanceCounterType.ERRORS_PER_MIN,
                    errors);
        }
    }

    /**
     * A custom metric of the information point whose values are summed per minute.
     */
    public void reportSumCustomMetric(String metricName, long value, String infoPointId, InformationPointRuleContext context)
    {
        // The calls-per-minute type only selects the summed identifier; the value is added as it
        // is.
        cache.report(new PerformanceCounter(customPrefix(infoPointId, context), metricName).getStringRepresentation(),
                BTPerformanceCounterType.CALLS_PER_MIN, value);
    }

    /**
     * The aggregator of a custom metric of the information point whose values are averaged; a
     * throw-away aggregator when the metric cannot be created, so callers can always report.
     */
    public IMetricAggregator getAverageCustomMetricAggregator(String metricName, String infoPointId, InformationPointRuleContext context)
    {
        IMetricAggregator aggregator = cache.get(MetricCounterUtil.generateMetricIdentifier(
                new PerformanceCounter(customPrefix(infoPointId, context), metricName).getStringRepresentation(),
                BTPerformanceCounterType.AVERAGE_RESPONSE_TIME), null);
        // Callers never have to check for null: reports to the discarding aggregator are dropped.
        return aggregator != null ? aggregator : DiscardingMetricAggregator.INSTANCE;
    }

    private static CategoryNav customPrefix(String infoPointId, InformationPointRuleContext context)
    {
        CategoryNav prefix = prefix(infoPointId, context);
        // Custom metrics sit under their own link below the information point, so their names
        // cannot clash with calls, time or errors.
        prefix.addMetricLink("Custom Metrics");
        return prefix;
    }

    public void onTransactionMonitorHotDisable()
    {
        // Clearing first drops the aggregators of the old factory and the remembered refusals, so
        // every metric is asked for again from the factory read next.
        cache.clear();
        cache.setFactory(metricHandler == null ? null : metricHandler.getAggregatorFactory());
    }
}

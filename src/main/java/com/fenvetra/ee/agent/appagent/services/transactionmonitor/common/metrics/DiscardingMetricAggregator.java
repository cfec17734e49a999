package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics;

import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.boot.IMetricAggregator;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.AgentRawMetricData;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.AgentRawMetricIdentifier;

/**
 * Stands in for a metric the node may not create (metric limit reached): values reported to it
 * are dropped, it has no identity and aggregates to nothing.
 */
final class DiscardingMetricAggregator implements IMetricAggregator
{
    /**
     * Stateless, so one shared instance serves every metric that may not be created.
     */
    static final DiscardingMetricAggregator INSTANCE = new DiscardingMetricAggregator();

    private DiscardingMetricAggregator()
    {
    }

    @Override
    public void report(long value)
    {
        // the metric does not exist, the value is dropped
    }

    @Override
    public void report(long value, boolean propagate)
    {
        // the metric does not exist, the value is dropped
    }

    @Override
    public void report(long sum, int count, long min, long max)
    {
        // the metric does not exist, the values are dropped
    }

    @Override
    public AgentRawMetricIdentifier getMetricIdentifier()
    {
        // Null: a discarded metric has no identity.
        return null;
    }

    @Override
    public void flushMetricsForCurrentThread()
    {
        // nothing is buffered
    }

    @Override
    public AgentRawMetricData aggregate()
    {
        // Null: there is nothing to send for the interval.
        return null;
    }
}

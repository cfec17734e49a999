package com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi;

import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.boot.IMetricAggregator;

/**
 * Hands out the aggregator of a metric, creating it on first use.
 */
public interface IMetricReporterFactory {

    /**
     * @throws MetricReporterTypeMismatchException when the metric exists with another aggregator
     *                                             type
     * @throws MetricOverflowException             when the node may not create more metrics
     */
    IMetricAggregator safeGetAggregator(AgentRawMetricIdentifier metricIdentifier)
            throws MetricReporterTypeMismatchException, MetricOverflowException;

    /**
     * The aggregator of a metric whose values are also reported to the other metrics named.
     */
    IMetricAggregator safeGetAggregator(AgentRawMetricIdentifier metricIdentifier, AgentRawMetricIdentifier[] otherMetricIdentifiers)
            throws MetricReporterTypeMismatchException, MetricOverflowException;

    /**
     * Forgets the aggregator; its metric is no longer reported.
     */
    void unregisterAggregator(IMetricAggregator aggregator);
}

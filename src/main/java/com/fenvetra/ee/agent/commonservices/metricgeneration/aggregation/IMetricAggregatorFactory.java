package com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation;

import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.RawMetrics;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.AgentRawMetricIdentifier;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.IMetricReporterFactory;
import com.fenvetra.ee.util.logging.ILogger;

/**
 * The metric service's view of the aggregators: it closes the timeslice of all of them at once.
 */
public interface IMetricAggregatorFactory extends IMetricReporterFactory {

    /**
     * Collects every aggregator's data for the closing timeslice, split into metrics that have a
     * controller id and those that still have to be registered.
     *
     * @param minimumCount metrics with fewer values than this are left out
     */
    RawMetrics aggregateAll(int minimumCount, ILogger logger);

    /**
     * Drops the metric's aggregator, as for a metric the controller refused.
     */
    void purge(AgentRawMetricIdentifier metricIdentifier);

    void clearAllAggregators();
}

package com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.boot;

import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.AgentRawMetricData;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.AgentRawMetricIdentifier;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.IMetricReporter;

/**
 * Aggregates the values of one metric over a timeslice. An aggregator may be linked to others
 * (a tier-wide metric, say) that receive the same values.
 */
public interface IMetricAggregator extends IMetricReporter {

    /**
     * @param propagate true to pass the value on to the linked aggregators as well
     */
    void report(long value, boolean propagate);

    AgentRawMetricIdentifier getMetricIdentifier();

    /**
     * @return the timeslice's data, or null when nothing was reported; the aggregator starts a new
     * timeslice
     */
    AgentRawMetricData aggregate();
}

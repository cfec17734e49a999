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

    /**
     * Reports values already aggregated elsewhere: their sum, how many there were, and their
     * smallest and largest.
     */
    void report(long sum, int count, long min, long max);

    /**
     * The metric this aggregator collects; its id is 0 until the controller registers the metric.
     */
    AgentRawMetricIdentifier getMetricIdentifier();

    /**
     * Makes the values the current thread reported count in the current timeslice.
     */
    void flushMetricsForCurrentThread();

    /**
     * @return the timeslice's data, or null when nothing was reported; the aggregator starts a new
     * timeslice
     */
    AgentRawMetricData aggregate();
}

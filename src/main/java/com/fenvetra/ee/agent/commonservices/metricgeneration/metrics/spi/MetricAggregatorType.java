package com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi;

/**
 * How the values reported for a metric within a minute become the minute's value.
 */
public enum MetricAggregatorType {
    /** The values are added up. */
    SUM,
    /** The values are averaged; min, max and count are kept too. */
    AVERAGE,
    /** The last value reported stands. */
    OBSERVATION
}

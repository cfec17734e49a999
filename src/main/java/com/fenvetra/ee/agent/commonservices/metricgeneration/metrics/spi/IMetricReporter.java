package com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi;

/**
 * Takes the values of one metric.
 */
public interface IMetricReporter {
    /**
     * Takes a single value; IMetricAggregator adds propagation and pre-aggregated values on top of
     * this.
     */
    void report(long value);
}

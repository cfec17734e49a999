package com.fenvetra.ee.agent.commonservices.metricgeneration;

import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.MetricsForTimeslice;

/**
 * Interface defining loose coupling between metric collection, aggregation, and reporting. When aggregation is done new
 * metrics can be added and/or old metrics can be modified/deleted.
 */
public interface IMetricPostProcessor
{
    /**
     * May return a modified or different MetricsForTimeslice; callers should use the returned
     * value.
     */
    MetricsForTimeslice process(MetricsForTimeslice metricsForTimeslice);
}

package com.fenvetra.ee.agent.commonservices.metricgeneration.metrics;

import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.IMetricAggregatorFactory;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.AgentRawMetricData;

import java.util.List;

/**
 * Receives the metric service's timeslices (and registers new metrics), usually by sending them
 * to the controller.
 */
public interface IMetricSubscriber {

    /**
     * @return the metrics that got an id
     */
    List<AgentRawMetricData> registerMetrics(List<AgentRawMetricData> unregisteredMetrics, IMetricAggregatorFactory aggregatorFactory)
            throws MetricRegistrationException;

    /**
     * Takes one timeslice's data; a MetricSendException tells the caller the slice was not sent.
     */
    void publish(MetricsForTimeslice metricsForTimeslice) throws MetricSendException;

    void hotDisable();

    void hotEnable();

    boolean isInitialized();
}

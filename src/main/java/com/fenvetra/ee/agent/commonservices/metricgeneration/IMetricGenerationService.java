package com.fenvetra.ee.agent.commonservices.metricgeneration;

import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.IMetricSubscriber;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.MetricRegistrationException;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.MetricsForTimeslice;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.AgentRawMetricData;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.IMetricReporterFactory;
import com.fenvetra.ee.util.logging.ILogger;

import java.util.List;

/**
 * The service that aggregates the agent's metrics each minute and publishes them.
 */
public interface IMetricGenerationService {

    /**
     * This is the factory through which the metrics' reporters are obtained.
     */
    IMetricReporterFactory getMetricReporterFactory();

    ILogger getLogger();

    int getMaxPublishQueueLength();

    /**
     * This is the subscriber that receives the published timeslices.
     */
    IMetricSubscriber getSubscriber();

    boolean isMetricDataRequest();

    /**
     * @return the metrics that got a controller id
     */
    List<AgentRawMetricData> registerMetrics(List<AgentRawMetricData> verifiedUnregisteredMetrics) throws MetricRegistrationException;

    /**
     * Moves the timeslice's unregistered metrics that meanwhile got an id into the registered
     * list, and returns those still without one.
     */
    List<AgentRawMetricData> separateUnregisteredMetrics(MetricsForTimeslice metricsForTimeslice, List<AgentRawMetricData> registeredMetrics);

    /**
     * This ends the service; calls made after it are outside the interface's contract.
     */
    void shutdown();
}

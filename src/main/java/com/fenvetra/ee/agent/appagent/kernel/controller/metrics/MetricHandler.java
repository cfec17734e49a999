package com.fenvetra.ee.agent.appagent.kernel.controller.metrics;

import com.fenvetra.ee.agent.appagent.kernel.nonboot.spi.IMetricHandler;
import com.fenvetra.ee.agent.commonservices.metricgeneration.MetricGenerationService;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.IMetricReporterFactory;

/**
 * The kernel's metric generation service, as the services reach it.
 */
public class MetricHandler implements IMetricHandler {

    /**
     * Holds the service it is given and never replaces it.
     */
    private final MetricGenerationService metricService;

    public MetricHandler(MetricGenerationService metricService) {
        this.metricService = metricService;
    }

    @Override
    public MetricGenerationService getMetricService() {
        return metricService;
    }

    @Override
    public IMetricReporterFactory getAggregatorFactory() {
        // Taken from the service on every call rather than kept here.
        return metricService.getMetricReporterFactory();
    }
}

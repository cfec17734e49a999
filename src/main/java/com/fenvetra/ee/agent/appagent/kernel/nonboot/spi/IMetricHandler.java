package com.fenvetra.ee.agent.appagent.kernel.nonboot.spi;

import com.fenvetra.ee.agent.commonservices.metricgeneration.MetricGenerationService;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.IMetricReporterFactory;

/**
 * Hands out the kernel's metric generation service and the factory of its metric reporters.
 */
public interface IMetricHandler {

    MetricGenerationService getMetricService();

    /**
     * Despite the name, this returns the metric reporter factory; MetricHandler takes it from the
     * service.
     */
    IMetricReporterFactory getAggregatorFactory();
}

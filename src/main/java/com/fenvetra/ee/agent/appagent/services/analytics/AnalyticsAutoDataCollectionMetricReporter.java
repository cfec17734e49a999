package com.fenvetra.ee.agent.appagent.services.analytics;

import com.fenvetra.ee.agent.appagent.kernel.nonboot.spi.IMetricHandler;
import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.boot.IMetricAggregator;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.AgentRawMetricIdentifier;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricAggregatorType;
import com.fenvetra.ee.controller.api.constants.MetricClusterRollupType;
import com.fenvetra.ee.controller.api.constants.MetricHoleHandlingType;
import com.fenvetra.ee.controller.api.constants.MetricTimeRollupType;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Reports the time spent gathering automatic analytics data, as the agent's own metric.
 */
@Singleton
public class AnalyticsAutoDataCollectionMetricReporter {

    public static final String METRIC_NAME = "Agent|Analytics|Auto Data Collection Time (ms)";

    private final IMetricHandler metricHandler;
    private volatile IMetricAggregator aggregator;

    @Inject
    public AnalyticsAutoDataCollectionMetricReporter(IMetricHandler metricHandler) {
        this.metricHandler = metricHandler;
    }

    public void reportCollectionTime(long millis) {
        // The volatile field is read once, so the null check and the report use the same
        // aggregator.
        IMetricAggregator a = aggregator;
        if (a == null) {
            try {
                // Racing threads may each look up the aggregator; whichever stores last is kept.
                a = metricHandler.getAggregatorFactory().safeGetAggregator(new AgentRawMetricIdentifier(METRIC_NAME,
                        MetricAggregatorType.AVERAGE, MetricTimeRollupType.AVERAGE, MetricClusterRollupType.INDIVIDUAL,
                        MetricHoleHandlingType.REGULAR_COUNTER));
                aggregator = a;
            } catch (Exception e) {
                // Nothing is cached on failure: this sample is dropped and the lookup is tried
                // again on the next call.
                return;
            }
        }
        a.report(millis);
    }
}

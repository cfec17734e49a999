package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics;

import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.AgentRawMetricIdentifier;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricAggregatorType;
import com.fenvetra.ee.controller.api.constants.MetricClusterRollupType;
import com.fenvetra.ee.controller.api.constants.MetricHoleHandlingType;
import com.fenvetra.ee.controller.api.constants.MetricTimeRollupType;

/**
 * Builds the metric identifier of a BT performance counter: response times are averaged,
 * counts per minute are summed.
 */
public final class MetricCounterUtil
{
    private MetricCounterUtil()
    {
    }

    /**
     * Averages are rolled up by averaging over time and kept per node. Everything else is summed
     * over time, summed across the cluster and treated as a rate counter.
     */
    public static AgentRawMetricIdentifier generateMetricIdentifier(String metricName, BTPerformanceCounterType type)
    {
        if (isAverage(type))
        {
            return new AgentRawMetricIdentifier(metricName, MetricAggregatorType.AVERAGE, MetricTimeRollupType.AVERAGE,
                    MetricClusterRollupType.INDIVIDUAL, MetricHoleHandlingType.REGULAR_COUNTER);
        }
        return new AgentRawMetricIdentifier(metricName, MetricAggregatorType.SUM, MetricTimeRollupType.SUM,
                MetricClusterRollupType.COLLECTIVE, MetricHoleHandlingType.RATE_COUNTER);
    }

    static boolean isAverage(BTPerformanceCounterType type)
    {
        // Only these two types are averages; every other type becomes a summed metric.
        return type == BTPerformanceCounterType.AVERAGE_RESPONSE_TIME || type == BTPerformanceCounterType.NORMAL_AVERAGE_RESPONSE_TIME;
    }
}

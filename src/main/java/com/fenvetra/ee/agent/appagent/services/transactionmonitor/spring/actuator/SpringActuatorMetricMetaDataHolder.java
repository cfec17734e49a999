/*
 * Immutable bundle of the four settings that describe how one Spring Actuator metric is
 * aggregated, how it is rolled up over time and across the cluster, and how gaps are handled.
 * SpringActuatorMetricReporter gets one for each metric ID from
 * SpringActuatorUtils.getMetricMetadata. It copies the four values into an
 * AgentRawMetricIdentifier when it requests the aggregator.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.spring.actuator;

import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricAggregatorType;
import com.fenvetra.ee.controller.api.constants.MetricClusterRollupType;
import com.fenvetra.ee.controller.api.constants.MetricHoleHandlingType;
import com.fenvetra.ee.controller.api.constants.MetricTimeRollupType;

public class SpringActuatorMetricMetaDataHolder {
    private final MetricAggregatorType metricAggregatorType;
    private final MetricTimeRollupType metricTimeRollupType;
    private final MetricClusterRollupType metricClusterRollupType;
    private final MetricHoleHandlingType metricHoleHandlingType;

    /**
     * Values are stored exactly as given; none is checked for null.
     */
    public SpringActuatorMetricMetaDataHolder(MetricAggregatorType metricAggregatorType, MetricTimeRollupType metricTimeRollupType, MetricClusterRollupType metricClusterRollupType, MetricHoleHandlingType metricHoleHandlingType) {
        this.metricAggregatorType = metricAggregatorType;
        this.metricTimeRollupType = metricTimeRollupType;
        this.metricClusterRollupType = metricClusterRollupType;
        this.metricHoleHandlingType = metricHoleHandlingType;
    }

    public MetricAggregatorType getMetricAggregatorType() {
        return metricAggregatorType;
    }

    public MetricTimeRollupType getMetricTimeRollupType() {
        return metricTimeRollupType;
    }

    public MetricClusterRollupType getMetricClusterRollupType() {
        return metricClusterRollupType;
    }

    public MetricHoleHandlingType getMetricHoleHandlingType() {
        return metricHoleHandlingType;
    }
}

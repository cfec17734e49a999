package com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation;

public abstract class AMetricAggregatorFactory {
}

package com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation;

public interface IMetricAggregatorFactory {
}

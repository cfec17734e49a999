package com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.boot;

public interface IMetricAggregator {
}

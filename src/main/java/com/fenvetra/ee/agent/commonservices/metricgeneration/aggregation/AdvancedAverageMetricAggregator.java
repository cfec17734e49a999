package com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation;

public class AdvancedAverageMetricAggregator {
}

package com.fenvetra.ee.agent.appagent.services.prometheus;

public class PrometheusMetricsService {
}

package com.fenvetra.ee.agent.appagent.kernel.controller.metrics;

public class MetricGenerationServiceFactory {
}

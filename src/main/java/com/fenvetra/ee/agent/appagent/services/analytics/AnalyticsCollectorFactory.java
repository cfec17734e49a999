package com.fenvetra.ee.agent.appagent.services.analytics;

public class AnalyticsCollectorFactory {
}

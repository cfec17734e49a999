package com.fenvetra.ee.agent.appagent.services.analytics;

public interface IAnalyticsAutoDataCollector {
}

package com.fenvetra.ee.agent.appagent.services.analytics;

/**
 * Gathers data for analytics without configuration, such as the stack at an exit call.
 */
public interface IAnalyticsAutoDataCollector {
    /**
     * Captures the calling thread's stack. In AutoDataCollector each call replaces the previous
     * capture.
     */
    void collectStackTrace();
}

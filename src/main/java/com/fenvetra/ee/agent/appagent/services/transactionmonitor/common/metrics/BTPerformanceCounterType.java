package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics;

/**
 * The per-BT (and per-exit-call) counters and the metric name each is reported under.
 */
public enum BTPerformanceCounterType
{
    /**
     * These names are part of the reported metric paths, so renaming one reports under a new
     * metric.
     */
    AVERAGE_RESPONSE_TIME("Average Response Time (ms)"),
    CALLS_PER_MIN("Calls per Minute"),
    ERRORS_PER_MIN("Errors per Minute"),
    SLOW_CALLS("Number of Slow Calls"),
    VERY_SLOW_CALLS("Number of Very Slow Calls"),
    STALL_COUNT("Stall Count"),
    NORMAL_AVERAGE_RESPONSE_TIME("Normal Average Response Time (ms)");

    private final String metricName;

    BTPerformanceCounterType(String metricName)
    {
        this.metricName = metricName;
    }

    public String getMetricName()
    {
        return metricName;
    }
}

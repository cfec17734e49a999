package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics;

/**
 * The counter name a performance counter type is reported under.
 */
public final class BTPerformanceCounterTypeHelper
{
    private BTPerformanceCounterTypeHelper()
    {
    }

    public static String getID(BTPerformanceCounterType type)
    {
        // A null type gives a null name.
        return type == null ? null : type.getMetricName();
    }
}

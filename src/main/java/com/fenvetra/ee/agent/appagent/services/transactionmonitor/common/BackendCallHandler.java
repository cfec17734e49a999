package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.ComponentMetricReporter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.TransactionMetricReporter;

public class BackendCallHandler
{
    private ComponentMetricReporter componentMetricReporter;
    private TransactionMetricReporter transactionMetricReporter;

    /**
     * Keeps both reporters as given, with no checks.
     */
    public BackendCallHandler(ComponentMetricReporter componentMetricReporter, TransactionMetricReporter transactionMetricReporter)
    {
        this.componentMetricReporter = componentMetricReporter;
        this.transactionMetricReporter = transactionMetricReporter;
    }
}

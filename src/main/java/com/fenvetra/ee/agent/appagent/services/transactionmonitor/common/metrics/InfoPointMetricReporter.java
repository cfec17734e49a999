package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics;

import com.fenvetra.ee.agent.appagent.kernel.nonboot.spi.IMetricHandler;

public class InfoPointMetricReporter
{
    private IMetricHandler metricHandler;

    public InfoPointMetricReporter(IMetricHandler metricHandler)
    {
        this.metricHandler = metricHandler;
    }

    public Object onTransactionMonitorHotDisable()
    {
        return null;
    }
}

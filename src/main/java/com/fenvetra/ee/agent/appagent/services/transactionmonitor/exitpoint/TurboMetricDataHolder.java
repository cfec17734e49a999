package com.fenvetra.ee.agent.appagent.services.transactionmonitor.exitpoint;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.GeneralPerformanceDataHolder;

public class TurboMetricDataHolder
{
    private boolean perfCounterSet;

    public boolean isPerfCounterSet()
    {
        return perfCounterSet;
    }

    public void setupDataHolders(GeneralPerformanceDataHolder arg0, GeneralPerformanceDataHolder arg1)
    {
    }
}

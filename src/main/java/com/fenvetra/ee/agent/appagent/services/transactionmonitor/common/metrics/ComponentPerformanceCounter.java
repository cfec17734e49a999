package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics;


public class ComponentPerformanceCounter
{
    private long reportingComponentID;
    private String asyncActivityAddId;
    private BTPerformanceCounterType type;

    public ComponentPerformanceCounter(long reportingComponentID, String asyncActivityAddId, BTPerformanceCounterType type)
    {
        this.reportingComponentID = reportingComponentID;
        this.asyncActivityAddId = asyncActivityAddId;
        this.type = type;
    }
}

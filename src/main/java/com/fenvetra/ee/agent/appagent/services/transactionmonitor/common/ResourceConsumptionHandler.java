package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;


public class ResourceConsumptionHandler
{
    private Object cpuTimeTaken;

    public void startResourceMonitoring()
    {
    }

    public void stopResourceMonitoring()
    {
    }

    public void reportMetrics(int arg0)
    {
    }

    public Object getCpuTimeTaken()
    {
        return cpuTimeTaken;
    }
}

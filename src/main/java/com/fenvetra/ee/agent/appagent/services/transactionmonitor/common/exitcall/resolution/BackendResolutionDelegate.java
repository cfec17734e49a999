package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.resolution;


public class BackendResolutionDelegate
{
    private Object lastStrategy;

    public Object getLastStrategy()
    {
        return lastStrategy;
    }
}

package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;


public class HostInfo
{
    private Object exitCallInfo;

    public Object getExitCallInfo()
    {
        return exitCallInfo;
    }
}

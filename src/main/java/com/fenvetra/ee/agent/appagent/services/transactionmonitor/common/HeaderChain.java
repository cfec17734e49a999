package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;


public class HeaderChain
{
    private Object threadCallChainForOutOfProcess;

    public Object getThreadCallChainForOutOfProcess()
    {
        return threadCallChainForOutOfProcess;
    }
}

package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.generic;


public abstract class AGenericExitPointDelegate
{
    private AGenericExitTypeBackendResolver backendResolver;

    public AGenericExitTypeBackendResolver getBackendResolver()
    {
        return backendResolver;
    }
}

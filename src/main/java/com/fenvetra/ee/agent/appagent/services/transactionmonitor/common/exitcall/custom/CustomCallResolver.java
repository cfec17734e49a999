package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.custom;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;

public class CustomCallResolver
{
    private MethodExecutionEnvironment env;

    public CustomCallResolver(MethodExecutionEnvironment env)
    {
        this.env = env;
    }
}

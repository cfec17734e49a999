package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.custom;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;

public class CustomReceiverMatcher
{
    public static boolean matchReceiverCall(MethodExecutionEnvironment arg0)
    {
        return false;
    }
}

package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.custom;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;

public class CustomCallMatcher
{
    public static boolean matchCustomCall(MethodExecutionEnvironment arg0)
    {
        return false;
    }
}

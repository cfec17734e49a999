package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.boot;


public class InterceptorExceptionLogging
{
    public static boolean LogAtErrorLevel(Exception arg0)
    {
        return false;
    }
}

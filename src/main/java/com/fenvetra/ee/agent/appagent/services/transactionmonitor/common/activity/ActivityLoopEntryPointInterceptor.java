package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity;


public class ActivityLoopEntryPointInterceptor
{
    public void onMethodBeginTracked(Object arg0, String arg1, String arg2, Object[] arg3, int arg4)
    {
    }
}

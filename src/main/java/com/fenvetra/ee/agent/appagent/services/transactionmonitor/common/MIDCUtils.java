package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataGathererConfig;

public class MIDCUtils
{
    public static MethodInvocationDataGathererConfig createInvokedDataGathererConfig(String[] arg0)
    {
        return null;
    }

    public static MethodInvocationDataGathererConfig createPositionDataGathererConfig(String[] arg0, int arg1)
    {
        return null;
    }

    public static Object createDataGathererConfig(Object arg0, String arg1, int arg2, String arg3)
    {
        return null;
    }

    public static MethodInvocationDataGathererConfig createReturnDataGathererConfig(String[] arg0)
    {
        return null;
    }
}

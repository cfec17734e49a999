package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.controller.api.constants.ApplicationDiagnosticDataType;
import com.fenvetra.ee.controller.api.dto.ApplicationDiagnosticData;
import java.util.Map;

public class ADDs
{
    public static Object createAppDiagnosticData(String arg0, String arg1, String arg2, ApplicationDiagnosticDataType arg3)
    {
        return null;
    }

    public static ApplicationDiagnosticData createAppDiagnosticData(String arg0, String arg1, String arg2, ApplicationDiagnosticDataType arg3, Map<String,String> arg4)
    {
        return null;
    }
}

package com.fenvetra.ee.agent.appagent.services.transactionmonitor.backendconfig;


public class AgentBackendDiscoveryConfigDefaults
{
    public static Object HTTP_IDENTIFICATION_PROPERTIES_MAP;
    public static Object getDEFAULT_JAVA_JDBC_CONFIG()
    {
        return null;
    }
}

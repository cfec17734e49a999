package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.websockets;


public class WebSocketSessions
{
    public static String getEndpointForMessageListener(Object arg0)
    {
        return null;
    }
}

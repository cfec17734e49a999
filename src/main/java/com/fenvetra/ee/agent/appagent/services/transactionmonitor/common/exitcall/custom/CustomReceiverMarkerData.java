package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.custom;


public class CustomReceiverMarkerData
{
    private String correlationParamIndex;

    public String getCorrelationParamIndex()
    {
        return correlationParamIndex;
    }
}

package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.custom;


public class CustomCallMarkerData
{
    private String callDetailParamIndex;
    private Object callDetailGetter;
    private String correlationParamIndex;

    public String getCallDetailParamIndex()
    {
        return callDetailParamIndex;
    }

    public Object getCallDetailGetter()
    {
        return callDetailGetter;
    }

    public String getCorrelationParamIndex()
    {
        return correlationParamIndex;
    }
}

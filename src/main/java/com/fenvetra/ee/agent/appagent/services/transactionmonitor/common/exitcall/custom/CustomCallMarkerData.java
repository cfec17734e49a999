package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.custom;

/**
 * What a custom call marker says about a method: which parameter (index, as configured) gives
 * the call's snapshot detail and through which getter, and which parameter carries the
 * correlation headers to the receiver.
 */
public class CustomCallMarkerData
{
    /**
     * Indexes are kept as the configured strings. This class neither parses nor range-checks them.
     */
    private final String callDetailParamIndex;
    private final String callDetailGetter;
    private final String correlationParamIndex;

    public CustomCallMarkerData(String callDetailParamIndex, String callDetailGetter, String correlationParamIndex)
    {
        this.callDetailParamIndex = callDetailParamIndex;
        this.callDetailGetter = callDetailGetter;
        this.correlationParamIndex = correlationParamIndex;
    }

    public String getCallDetailParamIndex()
    {
        return callDetailParamIndex;
    }

    public String getCallDetailGetter()
    {
        return callDetailGetter;
    }

    public String getCorrelationParamIndex()
    {
        return correlationParamIndex;
    }

    @Override
    public String toString()
    {
        // Null fields print as the word null.
        return "CustomCallMarkerData{detailParam=" + callDetailParamIndex + ", detailGetter=" + callDetailGetter + ", correlationParam="
                + correlationParamIndex + "}";
    }
}

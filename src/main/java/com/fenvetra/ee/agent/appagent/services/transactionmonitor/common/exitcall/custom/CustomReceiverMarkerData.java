package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.custom;

/**
 * What a custom receiver marker says about a method: which parameter (index, as configured)
 * carries the correlation headers the caller attached.
 */
public class CustomReceiverMarkerData
{
    /**
     * Kept as the configured string. It is not parsed or checked here.
     */
    private final String correlationParamIndex;

    public CustomReceiverMarkerData(String correlationParamIndex)
    {
        this.correlationParamIndex = correlationParamIndex;
    }

    public String getCorrelationParamIndex()
    {
        return correlationParamIndex;
    }

    @Override
    public String toString()
    {
        return "CustomReceiverMarkerData{correlationParam=" + correlationParamIndex + "}";
    }
}

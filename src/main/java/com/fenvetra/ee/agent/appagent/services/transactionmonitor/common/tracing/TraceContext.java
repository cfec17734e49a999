package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing;


public class TraceContext
{
    private String traceparentHeader;
    private String arg1;
    private String traceparent;
    private String tracestate;

    public static Object TRACEPARENT_HEADER_OBJECT_ARRAY;
    public static Object TRACESTATE_HEADER_OBJECT_ARRAY;
    public TraceContext(String traceparentHeader, String arg1)
    {
        this.traceparentHeader = traceparentHeader;
        this.arg1 = arg1;
    }

    public String getTraceparent()
    {
        return traceparent;
    }

    public String getTracestate()
    {
        return tracestate;
    }
}

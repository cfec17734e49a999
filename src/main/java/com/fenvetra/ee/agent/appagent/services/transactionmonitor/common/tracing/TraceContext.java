package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing;

/**
 * The W3C trace context a request arrived with: its traceparent header and, when present, its
 * tracestate header, kept as received so they can be passed on downstream.
 */
public class TraceContext
{
    /**
     * Header names are kept in lower case.
     */
    public static final String TRACEPARENT_HEADER = "traceparent";
    public static final String TRACESTATE_HEADER = "tracestate";

    /** The traceparent header name as the single argument of a reflective getHeader(name) call. */
    public static final Object[] TRACEPARENT_HEADER_OBJECT_ARRAY = new Object[]{TRACEPARENT_HEADER};
    /** The tracestate header name as the single argument of a reflective getHeader(name) call. */
    public static final Object[] TRACESTATE_HEADER_OBJECT_ARRAY = new Object[]{TRACESTATE_HEADER};

    private final String traceparent;
    private final String tracestate;

    public TraceContext(String traceparent, String tracestate)
    {
        this.traceparent = traceparent;
        this.tracestate = tracestate;
    }

    public String getTraceparent()
    {
        return traceparent;
    }

    /**
     * @return the tracestate header, or null when the request had none
     */
    public String getTracestate()
    {
        return tracestate;
    }

    /**
     * @return the trace id part of the traceparent header (version-traceid-parentid-flags), or
     * null when the header is not in that form
     */
    public String getTraceId()
    {
        if (traceparent == null)
        {
            return null;
        }
        // Trim first so whitespace around the header does not end up in the version or flags part.
        // A well-formed value such as "00-<32 chars>-<16 chars>-01" splits into four parts, and
        // the trace id is the second.
        String[] parts = traceparent.trim().split("-");
        // Only the part count and the id's length of 32 are checked. Extra parts beyond four still
        // yield the second part.
        return parts.length >= 4 && parts[1].length() == 32 ? parts[1] : null;
    }

    @Override
    public String toString()
    {
        // An absent tracestate is left out of the text, not printed as null.
        return "TraceContext{traceparent=" + traceparent + (tracestate != null ? ", tracestate=" + tracestate : "") + "}";
    }
}

package com.fenvetra.ee.agent.appagent.kernel.config.opentelemetry.propagator;

/**
 * Reads the trace headers of an incoming servlet request; a request's headers cannot be set.
 */
public class HttpServletRequestPropagator extends AReflectivePropagator {

    public HttpServletRequestPropagator(Object httpServletRequest) {
        super(httpServletRequest);
    }

    /**
     * Does nothing: this carrier is only read.
     */
    @Override
    public void set(Object carrier, String key, String value) {
        // incoming request: nothing to write
    }

    @Override
    public Iterable<String> keys(Object carrier) {
        return names(call(carrier, "getHeaderNames"));
    }

    @Override
    public String get(Object carrier, String key) {
        // getHeader gives the first value when a header repeats.
        Object value = call(carrier, "getHeader", key);
        return value == null ? null : value.toString();
    }
}

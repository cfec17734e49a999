package com.fenvetra.ee.agent.appagent.kernel.config.opentelemetry.propagator;

/**
 * Writes the trace headers into an outgoing Apache HTTP client {@code HttpUriRequest}; it has the
 * same header methods as any HTTP client request.
 */
public class HttpUriRequestPropagator extends HttpRequestPropagator {

    /**
     * Adds nothing: all header handling comes from HttpRequestPropagator.
     */
    public HttpUriRequestPropagator(Object httpUriRequest) {
        super(httpUriRequest);
    }
}

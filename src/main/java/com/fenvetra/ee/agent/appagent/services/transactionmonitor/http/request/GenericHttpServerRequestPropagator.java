/*
 * Read-only propagator that exposes an HTTP server request as a carrier. It reads header values
 * through an IHttpRequestReflector, while writes and key listing do nothing.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request;

import com.appdynamics.opentelemetry.api.OtelPropagator;

import javax.annotation.Nullable;

public class GenericHttpServerRequestPropagator implements OtelPropagator<Object> {
    private final IHttpRequestReflector reflector;
    private final Object carrier;

    public GenericHttpServerRequestPropagator(IHttpRequestReflector reflector, Object httpServerRequest) {
        this.reflector = reflector;
        this.carrier = httpServerRequest;
    }

    @Override
    public Object getCarrier() {
        return carrier;
    }

    @Override
    public void set(Object httpRequest, String key, String value) {
        //Do Nothing as not needed
    }

    @Override
    public Iterable<String> keys(Object carrier) {
        // Returns null rather than an empty iterable.
        return null;
    }

    @Override
    @Nullable
    public String get(@Nullable Object httpServerRequest, String key) {
        Object result = null;
        if (httpServerRequest != null) {
            result = reflector.getHeader(httpServerRequest, key);
        }
        if (result == null) {
            return null;
        } else {
            return String.valueOf(result);
        }
    }
}

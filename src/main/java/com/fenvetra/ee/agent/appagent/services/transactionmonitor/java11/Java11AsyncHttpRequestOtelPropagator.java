/*
 * Adapts a Java 11 HTTP request object to the OtelPropagator interface so that OpenTelemetry
 * context can be written into it as headers. Only injection goes through the reflector utilities;
 * the read methods return null.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.java11;

import com.appdynamics.opentelemetry.api.OtelPropagator;

public class Java11AsyncHttpRequestOtelPropagator implements OtelPropagator {

    /**
     * The request given at construction, returned as the carrier.
     */
    private final Object httpRequest;
    private final Java11ClientReflectorUtils java11ClientReflectorUtils;

    public Java11AsyncHttpRequestOtelPropagator(Object httpRequest, Java11ClientReflectorUtils java11ClientReflectorUtils) {
        this.httpRequest = httpRequest;
        this.java11ClientReflectorUtils = java11ClientReflectorUtils;
    }

    @Override
    public Object getCarrier() {
        return httpRequest;
    }

    @Override
    public Iterable<String> keys(Object carrier) {
        //not using this method yet
        return null;
    }

    @Override
    public String get(Object carrier, String key) {
        //not using this method yet
        return null;
    }

    @Override
    public void set(Object carrier, String key, String value) {
        // Writes to the carrier argument rather than the stored httpRequest, so headers land on
        // whatever carrier the caller supplies.
        java11ClientReflectorUtils.addHeaderToRequest(carrier, key, value);
    }
}

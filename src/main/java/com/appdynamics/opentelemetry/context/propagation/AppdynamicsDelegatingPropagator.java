package com.appdynamics.opentelemetry.context.propagation;

import com.appdynamics.opentelemetry.api.OtelPropagator;

import io.opentelemetry.context.propagation.TextMapGetter;
import io.opentelemetry.context.propagation.TextMapSetter;

import java.util.Collections;

/**
 * Lets the OpenTelemetry propagators read and write headers through the agent's propagator of
 * the request; it is itself a propagator of the same carrier.
 */
public class AppdynamicsDelegatingPropagator implements OtelPropagator<Object>, TextMapGetter<Object>, TextMapSetter<Object> {

    /**
     * Raw type, so one wrapper serves a propagator of any carrier type; the calls below are
     * unchecked.
     */
    @SuppressWarnings("rawtypes")
    private final OtelPropagator delegate;

    @SuppressWarnings("rawtypes")
    public AppdynamicsDelegatingPropagator(OtelPropagator delegate) {
        this.delegate = delegate;
    }

    @Override
    public Object getCarrier() {
        return delegate.getCarrier();
    }

    @Override
    @SuppressWarnings("unchecked")
    public Iterable<String> keys(Object carrier) {
        Iterable<String> keys = delegate.keys(carrier);
        // Callers iterate the result, so a null from the delegate becomes an empty list.
        return keys == null ? Collections.<String>emptyList() : keys;
    }

    @Override
    @SuppressWarnings("unchecked")
    public String get(Object carrier, String key) {
        // Without a carrier no header can be read, and the delegate is never called with null.
        return carrier == null ? null : delegate.get(carrier, key);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void set(Object carrier, String key, String value) {
        // A write without a carrier is dropped.
        if (carrier != null) {
            delegate.set(carrier, key, value);
        }
    }
}

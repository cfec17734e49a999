package com.appdynamics.opentelemetry.api;

import java.util.Collections;

/**
 * The propagator of a call whose request object cannot carry headers: nothing is read or written.
 */
public final class NoOpPropagator implements OtelPropagator<Object> {

    /**
     * Stateless, so one shared instance serves every call.
     */
    public static final NoOpPropagator INSTANCE = new NoOpPropagator();

    private NoOpPropagator() {
    }

    @Override
    public Object getCarrier() {
        return null;
    }

    @Override
    public void set(Object carrier, String key, String value) {
    }

    @Override
    public Iterable<String> keys(Object carrier) {
        // Empty, not null, so callers can iterate without a check.
        return Collections.emptyList();
    }

    @Override
    public String get(Object carrier, String key) {
        // There is no header to read.
        return null;
    }
}

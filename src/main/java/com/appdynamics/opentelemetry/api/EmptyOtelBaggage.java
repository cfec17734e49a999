package com.appdynamics.opentelemetry.api;

/**
 * Baggage without entries.
 */
public class EmptyOtelBaggage implements OtelBaggage {

    @Override
    public String getEntryValue(String key) {
        // Null, as for any key that is missing from baggage.
        return null;
    }

    @Override
    public boolean isEmpty() {
        return true;
    }
}

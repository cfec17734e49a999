package com.appdynamics.opentelemetry.sdk;

/**
 * One baggage entry, to be set on a span as an attribute.
 */
public class AppdynamicsBaggageEntry {

    private final String key;
    private final String value;

    /**
     * Stored as given; AppdynamicsSpan.addBaggage adds the key prefix when it sets the attribute.
     */
    public AppdynamicsBaggageEntry(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}

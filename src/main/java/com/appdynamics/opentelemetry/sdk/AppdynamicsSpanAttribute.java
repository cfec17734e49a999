package com.appdynamics.opentelemetry.sdk;

import com.appdynamics.opentelemetry.api.OtelSpanAttribute;

/**
 * A string attribute of a span.
 */
public class AppdynamicsSpanAttribute implements OtelSpanAttribute {

    private final String key;
    private final String value;

    public AppdynamicsSpanAttribute(String key, String value) {
        this.key = key;
        this.value = value;
    }

    /**
     * Narrows the interface's Object key and value to String.
     */
    @Override
    public String getKey() {
        return key;
    }

    @Override
    public String getValue() {
        return value;
    }
}

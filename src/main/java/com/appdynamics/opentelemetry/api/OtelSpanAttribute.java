package com.appdynamics.opentelemetry.api;

/**
 * A name and value to set on a span.
 */
public interface OtelSpanAttribute {

    /**
     * Typed as Object; the string implementation narrows both getters to String.
     */
    Object getKey();

    Object getValue();
}

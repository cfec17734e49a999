package com.appdynamics.opentelemetry.api;

/**
 * The baggage that came with an incoming request.
 */
public interface OtelBaggage {

    /**
     * @return the value under the key, or null
     */
    String getEntryValue(String key);

    /**
     * True when the baggage has no entries.
     */
    boolean isEmpty();
}

package com.appdynamics.opentelemetry.api;

/**
 * Reads and writes trace headers on a framework's request object (the carrier).
 *
 * @param <C> the carrier's type
 */
public interface OtelPropagator<C> {

    /**
     * @return the request object headers are read from and written to, or null
     */
    Object getCarrier();

    /**
     * Writes one header onto the carrier.
     */
    void set(C carrier, String key, String value);

    /**
     * Names of the headers the carrier holds.
     */
    Iterable<String> keys(C carrier);

    String get(C carrier, String key);
}

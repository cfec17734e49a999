package com.fenvetra.ee.agent.appagent.kernel.config.opentelemetry.propagator;

/**
 * Writes the trace headers into an outgoing {@code HttpURLConnection} as request properties.
 */
public class JDKHttpRequestPropagator extends AReflectivePropagator {

    public JDKHttpRequestPropagator(Object urlConnection) {
        super(urlConnection);
    }

    @Override
    public void set(Object carrier, String key, String value) {
        // setRequestProperty replaces an earlier value of the key; once the connection is open it
        // throws, which call() turns into a no-op.
        call(carrier, "setRequestProperty", key, value);
    }

    @Override
    public Iterable<String> keys(Object carrier) {
        Object props = call(carrier, "getRequestProperties");
        // Keys of the request-property map; anything other than a map gives no keys.
        return props instanceof java.util.Map ? names(((java.util.Map<?, ?>) props).keySet()) : names(null);
    }

    @Override
    public String get(Object carrier, String key) {
        Object value = call(carrier, "getRequestProperty", key);
        return value == null ? null : value.toString();
    }
}

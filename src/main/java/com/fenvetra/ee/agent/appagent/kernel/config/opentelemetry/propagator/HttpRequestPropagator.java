package com.fenvetra.ee.agent.appagent.kernel.config.opentelemetry.propagator;

import java.util.ArrayList;
import java.util.List;

/**
 * Writes the trace headers into an outgoing Apache HTTP client request (an {@code HttpRequest}).
 */
public class HttpRequestPropagator extends AReflectivePropagator {

    public HttpRequestPropagator(Object httpRequest) {
        super(httpRequest);
    }

    @Override
    public void set(Object carrier, String key, String value) {
        // setHeader replaces any header of the same name, so propagating twice leaves one value.
        call(carrier, "setHeader", key, value);
    }

    @Override
    public Iterable<String> keys(Object carrier) {
        List<String> keys = new ArrayList<String>();
        Object headers = call(carrier, "getAllHeaders");
        // getAllHeaders yields an array of header objects; anything else, such as null from a
        // failed call, gives no keys.
        if (headers instanceof Object[]) {
            for (Object h : (Object[]) headers) {
                Object name = call(h, "getName");
                if (name != null) {
                    keys.add(name.toString());
                }
            }
        }
        return keys;
    }

    @Override
    public String get(Object carrier, String key) {
        // Only the first header of that name is read; a missing header gives null through the
        // chained calls.
        Object header = call(carrier, "getFirstHeader", key);
        Object value = call(header, "getValue");
        return value == null ? null : value.toString();
    }
}

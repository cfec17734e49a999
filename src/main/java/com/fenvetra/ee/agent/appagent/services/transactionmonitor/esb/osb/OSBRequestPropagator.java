package com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.osb;

import com.appdynamics.opentelemetry.api.OtelPropagator;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.agent.util.reflect.Types;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Carries trace headers in the HTTP headers of an OSB outbound request (its transport headers
 * object: a Map, or an object with getHeader/setHeader(String, Object)).
 */
public class OSBRequestPropagator implements OtelPropagator<Object> {

    private final Object headers;

    public OSBRequestPropagator(Object headers) {
        this.headers = headers;
    }

    @Override
    public Object getCarrier() {
        return headers;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void set(Object carrier, String key, String value) {
        // A null carrier falls back to the headers given at construction.
        Object target = carrier != null ? carrier : headers;
        if (target instanceof Map) {
            ((Map<Object, Object>) target).put(key, value);
            return;
        }
        try {
            // Non-Map headers are written through setHeader(String, Object); a failure leaves the
            // header unset and is not passed on.
            ReflectionUtility.invokeMethod(target, "setHeader", Types.STRING_OBJECT_CLASS_ARRAY, new Object[]{key, value});
        } catch (Exception e) {
            // headers that cannot be written are left as they are
        }
    }

    @Override
    public Iterable<String> keys(Object carrier) {
        List<String> keys = new ArrayList<String>();
        Object target = carrier != null ? carrier : headers;
        // Keys can only be listed for a Map; any other header object gives an empty list.
        if (target instanceof Map) {
            for (Object key : ((Map<?, ?>) target).keySet()) {
                keys.add(String.valueOf(key));
            }
        }
        return keys;
    }

    @Override
    public String get(Object carrier, String key) {
        Object target = carrier != null ? carrier : headers;
        Object value = null;
        if (target instanceof Map) {
            value = ((Map<?, ?>) target).get(key);
        } else if (target != null) {
            try {
                value = ReflectionUtility.invokeMethod(target, "getHeader", Types.STRING_CLASS_ARRAY, new Object[]{key});
            } catch (Exception e) {
                value = null;
            }
        }
        // Header values of any type are returned in their string form.
        return value == null ? null : value.toString();
    }
}

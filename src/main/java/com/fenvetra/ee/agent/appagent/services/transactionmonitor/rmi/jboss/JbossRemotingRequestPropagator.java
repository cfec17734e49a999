package com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi.jboss;

import com.appdynamics.opentelemetry.api.OtelPropagator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Carries trace headers in a JBoss remoting invocation's context data map.
 */
public class JbossRemotingRequestPropagator implements OtelPropagator<Object> {

    private final Object contextData;

    public JbossRemotingRequestPropagator(Object contextData) {
        this.contextData = contextData;
    }

    @Override
    public Object getCarrier() {
        return contextData;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void set(Object carrier, String key, String value) {
        // A null carrier falls back to the context data given at construction. A target that is
        // not a Map is ignored without error.
        Object target = carrier != null ? carrier : contextData;
        if (target instanceof Map) {
            ((Map<Object, Object>) target).put(key, value);
        }
    }

    @Override
    public Iterable<String> keys(Object carrier) {
        List<String> keys = new ArrayList<String>();
        Object target = carrier != null ? carrier : contextData;
        if (target instanceof Map) {
            for (Object key : ((Map<?, ?>) target).keySet()) {
                // Keys become strings through String.valueOf, so a null key is listed as "null".
                keys.add(String.valueOf(key));
            }
        }
        return keys;
    }

    @Override
    public String get(Object carrier, String key) {
        Object target = carrier != null ? carrier : contextData;
        if (target instanceof Map) {
            Object value = ((Map<?, ?>) target).get(key);
            // Values that are not strings are returned through toString. A missing key, or a
            // target that is not a Map, gives null.
            return value == null ? null : value.toString();
        }
        return null;
    }
}

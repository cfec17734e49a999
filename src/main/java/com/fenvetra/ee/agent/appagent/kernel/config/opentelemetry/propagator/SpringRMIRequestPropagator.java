package com.fenvetra.ee.agent.appagent.kernel.config.opentelemetry.propagator;

/**
 * Carries the trace headers as attributes of a Spring remote invocation.
 */
public class SpringRMIRequestPropagator extends AReflectivePropagator {

    public SpringRMIRequestPropagator(Object remoteInvocation) {
        super(remoteInvocation);
    }

    @Override
    public void set(Object carrier, String key, String value) {
        // A failure of addAttribute is swallowed by call(), so the attribute is simply not set.
        call(carrier, "addAttribute", key, value);
    }

    @Override
    public Iterable<String> keys(Object carrier) {
        Object attributes = call(carrier, "getAttributes");
        // A null or non-map attribute holder gives no keys.
        return attributes instanceof java.util.Map ? names(((java.util.Map<?, ?>) attributes).keySet()) : names(null);
    }

    @Override
    public String get(Object carrier, String key) {
        Object value = call(carrier, "getAttribute", key);
        return value == null ? null : value.toString();
    }
}

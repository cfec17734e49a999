package com.appdynamics.opentelemetry.sdk;

import com.appdynamics.opentelemetry.api.OtelContext;

import io.opentelemetry.context.Context;
import io.opentelemetry.context.ContextKey;

/**
 * An OpenTelemetry context the agent extracted; it is itself a context, delegating to the one
 * it wraps.
 */
public class AppdynamicsTraceContext implements OtelContext, Context {

    private final Context context;

    public AppdynamicsTraceContext(Context context) {
        // Null becomes the root context, so get returns null for every key instead of failing.
        this.context = context == null ? Context.root() : context;
    }

    @Override
    public <V> V get(ContextKey<V> key) {
        return context.get(key);
    }

    @Override
    public <V> Context with(ContextKey<V> key, V value) {
        // Returns the plain context that with() produced, not a wrapper, so the result is no
        // longer an OtelContext.
        return context.with(key, value);
    }

    public Context getContext() {
        return context;
    }
}

/*
 * Immutable bundle of everything needed to start a span: its name, the propagator that carries
 * context, its attribute list and a message-queue flag. Values are fixed at construction and read
 * back through the provider methods. The only derived value is the propagator, which is wrapped in
 * a new AppdynamicsDelegatingPropagator on each request.
 */
package com.appdynamics.opentelemetry.context.propagation;

import com.appdynamics.opentelemetry.api.OtelPropagator;
import com.appdynamics.opentelemetry.api.OtelSpanAttribute;

import java.util.List;

public class AppdynamicsTraceContextProvider implements OtelTraceContextProvider {

    private final String spanName;
    private final OtelPropagator propagator;
    private final List<OtelSpanAttribute> attributes;
    private final boolean isMQType;

    public AppdynamicsTraceContextProvider(String spanName, OtelPropagator propagator, List<OtelSpanAttribute> attributes) {
        this.spanName = spanName;
        this.propagator = propagator;
        this.attributes = attributes;
        // Three-argument form always yields a non-MQ provider.
        this.isMQType = false;
    }

    public AppdynamicsTraceContextProvider(String spanName, OtelPropagator propagator, List<OtelSpanAttribute> attributes, boolean isMQ) {
        this.spanName = spanName;
        this.propagator = propagator;
        this.attributes = attributes;
        this.isMQType = isMQ;
    }


    @Override
    public String provideSpanName() {
        return spanName;
    }

    /**
     * Narrows the interface's return type to the delegating wrapper.
     */
    @Override
    public AppdynamicsDelegatingPropagator provideAppdynamicsPropagator() {
        // A fresh wrapper is built on every call, so two calls return different objects around the
        // same propagator.
        return new AppdynamicsDelegatingPropagator(propagator);
    }

    @Override
    public List<OtelSpanAttribute> provideAppdynamicsSpanAttributes() {
        // Returns the exact list passed to the constructor, so changes made through either
        // reference are seen by both.
        return attributes;
    }

    @Override
    public boolean isMQType() {
        return isMQType;
    }
}

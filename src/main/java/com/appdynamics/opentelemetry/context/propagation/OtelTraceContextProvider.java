/*
 * Read-only source of a span's name, propagator, attributes and message-queue flag, used when a
 * span is created.
 */
package com.appdynamics.opentelemetry.context.propagation;

import com.appdynamics.opentelemetry.api.OtelPropagator;
import com.appdynamics.opentelemetry.api.OtelSpanAttribute;

import java.util.List;

public interface OtelTraceContextProvider {

    String provideSpanName();

    OtelPropagator provideAppdynamicsPropagator();

    List<OtelSpanAttribute> provideAppdynamicsSpanAttributes();

    boolean isMQType();
}

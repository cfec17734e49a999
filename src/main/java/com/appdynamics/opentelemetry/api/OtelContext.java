package com.appdynamics.opentelemetry.api;

/**
 * The trace context extracted from an incoming request.
 */
public interface OtelContext {
}

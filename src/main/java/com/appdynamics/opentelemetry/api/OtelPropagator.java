package com.appdynamics.opentelemetry.api;

public interface OtelPropagator {
}

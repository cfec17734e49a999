package com.appdynamics.opentelemetry.context.propagation;

public class AppdynamicsDelegatingPropagator {
}

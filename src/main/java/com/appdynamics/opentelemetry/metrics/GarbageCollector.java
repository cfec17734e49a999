package com.appdynamics.opentelemetry.metrics;

public class GarbageCollector {
}

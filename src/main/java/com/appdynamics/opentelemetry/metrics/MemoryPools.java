package com.appdynamics.opentelemetry.metrics;

public class MemoryPools {
}

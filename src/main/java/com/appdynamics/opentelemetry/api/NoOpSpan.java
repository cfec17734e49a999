package com.appdynamics.opentelemetry.api;

public class NoOpSpan {
}

package com.appdynamics.opentelemetry.sdk;

public class AppdynamicsSpan {
}

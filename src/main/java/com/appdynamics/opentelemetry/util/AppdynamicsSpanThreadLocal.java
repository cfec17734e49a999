package com.appdynamics.opentelemetry.util;

public class AppdynamicsSpanThreadLocal {
}

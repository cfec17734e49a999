package com.fenvetra.ee.agent.appagent.kernel.config.opentelemetry.propagator;

public class JDKHttpRequestPropagator {
}

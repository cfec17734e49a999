package com.fenvetra.ee.agent.appagent.services.jmxservice;

public class JMXMetricReporter {
}

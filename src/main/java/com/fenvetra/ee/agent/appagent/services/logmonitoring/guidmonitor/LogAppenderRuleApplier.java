package com.fenvetra.ee.agent.appagent.services.logmonitoring.guidmonitor;

public class LogAppenderRuleApplier {
}

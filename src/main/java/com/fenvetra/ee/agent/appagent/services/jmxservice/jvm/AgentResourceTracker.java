package com.fenvetra.ee.agent.appagent.services.jmxservice.jvm;

public class AgentResourceTracker {
}

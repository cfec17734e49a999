package com.fenvetra.ee.agent.appagent.services.agentdiagnostics.safety;

public class AgentErrorHandler {
}

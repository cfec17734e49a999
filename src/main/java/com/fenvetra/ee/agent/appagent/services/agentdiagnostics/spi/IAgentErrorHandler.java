package com.fenvetra.ee.agent.appagent.services.agentdiagnostics.spi;

public interface IAgentErrorHandler {
}

package com.fenvetra.ee.agent.debug.api;

public interface AgentDebugger {
}

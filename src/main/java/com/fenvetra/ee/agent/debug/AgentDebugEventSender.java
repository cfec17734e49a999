package com.fenvetra.ee.agent.debug;

public class AgentDebugEventSender {
}

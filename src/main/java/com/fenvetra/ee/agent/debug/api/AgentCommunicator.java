package com.fenvetra.ee.agent.debug.api;

public class AgentCommunicator {
}

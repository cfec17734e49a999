package com.fenvetra.ee.agent.debug.spi;

public interface IAgentDebugEventSenderBase {
}

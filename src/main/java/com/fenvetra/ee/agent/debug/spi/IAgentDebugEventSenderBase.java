package com.fenvetra.ee.agent.debug.spi;

import com.fenvetra.ee.agent.debug.events.AgentDebugEvent;

/**
 * Where the agent hands its debug events.
 */
public interface IAgentDebugEventSenderBase {
    /**
     * The sender logs each event and passes it to every listener, unfiltered.
     */
    void onEvent(AgentDebugEvent event);
}

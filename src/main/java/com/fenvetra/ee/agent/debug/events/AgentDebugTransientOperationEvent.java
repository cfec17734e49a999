package com.fenvetra.ee.agent.debug.events;

/**
 * The controller answered a transient operation (a temporary configuration, say).
 */
public class AgentDebugTransientOperationEvent extends AgentDebugEvent {

    /**
     * The controller's answer is stored under "data" as passed.
     */
    public AgentDebugTransientOperationEvent(String type, Object data) {
        super(type);
        put("data", data);
    }
}

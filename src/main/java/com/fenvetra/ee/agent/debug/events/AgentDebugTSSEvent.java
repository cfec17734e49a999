package com.fenvetra.ee.agent.debug.events;

/**
 * Top summary statistics were sent to the controller.
 */
public class AgentDebugTSSEvent extends AgentDebugEvent {

    /**
     * The items object is stored under "items" and shown by toString.
     */
    public AgentDebugTSSEvent(String type, Object items) {
        super(type);
        put("items", items);
    }
}

package com.fenvetra.ee.agent.debug.events;

/**
 * A business transaction was discovered, registered or refused.
 */
public class AgentDebugTransactionEvent extends AgentDebugEvent {

    public AgentDebugTransactionEvent(String type, String name, Object entryPointType, boolean background) {
        super(type);
        put("name", name).put("entryPointType", entryPointType).put("background", background);
    }

    /**
     * Only this constructor adds "id"; events built with the other one return null for get("id").
     */
    public AgentDebugTransactionEvent(String type, String name, Object entryPointType, boolean background, long id) {
        this(type, name, entryPointType, background);
        put("id", id);
    }
}

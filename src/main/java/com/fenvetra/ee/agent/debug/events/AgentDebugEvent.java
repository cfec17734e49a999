package com.fenvetra.ee.agent.debug.events;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Something the agent did that an attached debugger may want to see: a type and named values.
 */
public class AgentDebugEvent {

    private final String type;
    /**
     * Set when the event is built, not when it is sent.
     */
    private final long timestamp = System.currentTimeMillis();
    /**
     * Insertion-ordered, so toString lists values in the order they were put. Putting a name again
     * replaces its value in place.
     */
    private final Map<String, Object> values = new LinkedHashMap<String, Object>();

    public AgentDebugEvent(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    public long getTimestamp() {
        return timestamp;
    }

    protected AgentDebugEvent put(String name, Object value) {
        values.put(name, value);
        return this;
    }

    public Object get(String name) {
        return values.get(name);
    }

    /**
     * A read-only view; later puts still show through it.
     */
    public Map<String, Object> getValues() {
        return Collections.unmodifiableMap(values);
    }

    @Override
    public String toString() {
        return type + values;
    }
}

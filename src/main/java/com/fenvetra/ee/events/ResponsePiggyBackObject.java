package com.fenvetra.ee.events;

import com.fenvetra.ee.controller.api.dto.SingularitySerializable;

import java.util.HashMap;
import java.util.Map;

/**
 * Values the controller attaches to its answer to any request, for the agent's registered handlers
 * (for example a changed configuration timestamp that should trigger a poll).
 */
public class ResponsePiggyBackObject implements SingularitySerializable {

    private static final long serialVersionUID = 1L;

    /**
     * A plain HashMap: not synchronized, null keys and values allowed, and put replaces an earlier
     * value.
     */
    private final Map<String, Object> values = new HashMap<String, Object>();

    public Object get(String key) {
        return values.get(key);
    }

    public void put(String key, Object value) {
        values.put(key, value);
    }

    public Map<String, Object> getValues() {
        // The live map, so changes made through it change this object.
        return values;
    }

    public boolean isEmpty() {
        return values.isEmpty();
    }

    @Override
    public String toString() {
        return "ResponsePiggyBackObject" + values;
    }
}

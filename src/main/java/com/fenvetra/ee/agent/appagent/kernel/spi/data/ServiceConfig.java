package com.fenvetra.ee.agent.appagent.kernel.spi.data;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A service's properties as read from the configuration; they can be replaced one by one when the
 * controller changes them.
 */
public class ServiceConfig implements IServiceConfig {

    private final Map<String, String> properties;

    public ServiceConfig(Map<String, String> properties) {
        // Copies the map, so the caller's later changes do not reach it; null gives an empty
        // configuration.
        this.properties = new LinkedHashMap<String, String>(properties == null ? Collections.<String, String>emptyMap() : properties);
    }

    @Override
    public synchronized Map<String, String> getConfigProperties() {
        // The copy is taken under the lock; editing it does not change the configuration.
        return new LinkedHashMap<String, String>(properties);
    }

    /**
     * @return true when the value differs from the one held before
     */
    public synchronized boolean setProperty(String name, String value) {
        // A null value removes the property.
        String old = value == null ? properties.remove(name) : properties.put(name, value);
        // Example: null to null, or "a" to "a", is no change; "a" to null is a change.
        return old == null ? value != null : !old.equals(value);
    }
}

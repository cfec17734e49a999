package com.fenvetra.ee.agent.appagent.kernel.spi.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The services the agent configuration names, in the order they are to start.
 */
public class ServiceBootstrapInfo {

    /**
     * Insertion-ordered and keyed by name, so iteration keeps configuration order.
     */
    private final Map<String, ServiceInfo> services = new LinkedHashMap<String, ServiceInfo>();

    public ServiceBootstrapInfo(List<ServiceInfo> services) {
        for (ServiceInfo info : services) {
            // A later entry with the same name replaces the earlier one but keeps the earlier
            // entry's position.
            this.services.put(info.getName(), info);
        }
    }

    /**
     * @return the names of the enabled services, in configuration order
     */
    public List<String> getEnabledServices() {
        List<String> names = new ArrayList<String>();
        for (ServiceInfo info : services.values()) {
            if (info.isEnabled()) {
                names.add(info.getName());
            }
        }
        return names;
    }

    /**
     * @return the named service's entry, or null
     */
    public ServiceInfo getServiceInfo(String name) {
        return services.get(name);
    }

    public List<ServiceInfo> getServices() {
        // A snapshot: later changes are not seen, and callers cannot modify it.
        return Collections.unmodifiableList(new ArrayList<ServiceInfo>(services.values()));
    }
}

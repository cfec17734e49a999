package com.fenvetra.ee.rest.controller.request;

import com.fenvetra.ee.controller.api.dto.SingularitySerializable;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.BackendDiscoveryConfig;

import java.util.Collection;

/**
 * The custom exit point (backend) definitions of a tier.
 */
public class CustomExitPointDefinitons implements SingularitySerializable {

    private static final long serialVersionUID = 1L;

    private long timestamp;

    /**
     * Stored as the caller passed it, shared rather than copied. It is null after the no-argument
     * constructor until setBackendConfigs runs.
     */
    private Collection<BackendDiscoveryConfig> backendConfigs;

    public CustomExitPointDefinitons() {
    }

    public CustomExitPointDefinitons(long timestamp, Collection<BackendDiscoveryConfig> backendConfigs) {
        this.timestamp = timestamp;
        this.backendConfigs = backendConfigs;
    }

    /** Time the configuration last changed on the controller. */
    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public Collection<BackendDiscoveryConfig> getBackendConfigs() {
        return backendConfigs;
    }

    public void setBackendConfigs(Collection<BackendDiscoveryConfig> backendConfigs) {
        this.backendConfigs = backendConfigs;
    }

    @Override
    public String toString() {
        // Relies on each BackendDiscoveryConfig's toString for the listed entries.
        return "CustomExitPointDefinitons[timestamp=" + timestamp + ", backendConfigs=" + backendConfigs + "]";
    }
}

package com.fenvetra.ee.controller.api.dto.serviceendpoint;

import com.fenvetra.ee.controller.api.dto.SingularitySerializable;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.DiscoveryNamingConfig;

/**
 * Whether service endpoints of an entry point type are detected, and how they are discovered.
 */
public class ServiceEndpointMatchConfig implements SingularitySerializable {

    private static final long serialVersionUID = 1L;

    /**
     * Plain text, as in ServiceEndpointDefinition; nothing here checks the value.
     */
    private String entryPointTypeString;

    /**
     * Starts true, so a config made by the no-argument constructor and never changed counts as
     * enabled.
     */
    private boolean enabled = true;

    /**
     * Null until set; toString prints "null" then.
     */
    private DiscoveryNamingConfig discoveryConfig;

    public ServiceEndpointMatchConfig() {
    }

    public String getEntryPointTypeString() {
        return entryPointTypeString;
    }

    public void setEntryPointTypeString(String entryPointTypeString) {
        this.entryPointTypeString = entryPointTypeString;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public DiscoveryNamingConfig getDiscoveryConfig() {
        return discoveryConfig;
    }

    public void setDiscoveryConfig(DiscoveryNamingConfig discoveryConfig) {
        this.discoveryConfig = discoveryConfig;
    }

    @Override
    public String toString() {
        return "ServiceEndpointMatchConfig[" + "entryPointTypeString=" + entryPointTypeString + ", " + "enabled=" + enabled + ", " + "discoveryConfig=" + discoveryConfig + "]";
    }
}

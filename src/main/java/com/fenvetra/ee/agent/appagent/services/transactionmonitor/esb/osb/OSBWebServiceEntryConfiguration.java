package com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.osb;

import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodeProperty;
import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodePropertyListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Whether Oracle Service Bus proxy services are detected as web service entry points. On by
 * default.
 */
@Singleton
@NodePropertyListener(id = "OSBWebServiceEntryConfiguration")
public class OSBWebServiceEntryConfiguration {

    public static final String ENABLE_OSB_WS_ENTRY = "enable-osb-webservice-entry";

    /**
     * Volatile so a change from the config listener is seen by other threads; starts true to match
     * the property default.
     */
    private volatile boolean enabled = true;

    @Inject
    public OSBWebServiceEntryConfiguration(IConfigManager configManager) {
        // Registering makes setEnabled receive changes of the node property.
        configManager.registerConfigPropertyChangeListener(this);
    }

    @NodeProperty(key = ENABLE_OSB_WS_ENTRY, defaultValue = "true", description = "Detect OSB proxy services as web service entry points")
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }
}

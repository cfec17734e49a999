package com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.osb;

import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodeProperty;
import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodePropertyListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Whether Oracle Service Bus business service calls (SOAP over HTTP) are tracked as exit calls. On by
 * default.
 */
@Singleton
@NodePropertyListener(id = "OSBGenericExitConfiguration")
public class OSBGenericExitConfiguration {

    public static final String ENABLE_OSB_GENERIC_EXIT = "enable-osb-generic-exit";

    /**
     * Volatile because the config listener may set it on another thread than the readers; starts
     * true to match the property default.
     */
    private volatile boolean enabled = true;

    @Inject
    public OSBGenericExitConfiguration(IConfigManager configManager) {
        // Registering makes setEnabled receive changes of the node property.
        configManager.registerConfigPropertyChangeListener(this);
    }

    @NodeProperty(key = ENABLE_OSB_GENERIC_EXIT, defaultValue = "true", description = "Track OSB business service calls as exit calls")
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }
}

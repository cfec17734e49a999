package com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.mule.correlation;

import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodeProperty;
import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodePropertyListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Whether Mule messages carry the agent's correlation id between flows (the message's
 * correlation interceptor hands the transaction on through it). On by default.
 */
@Singleton
@NodePropertyListener(id = "MuleMessageGUIDConfiguration")
public class MuleMessageGUIDConfiguration {

    public static final String ENABLE_MULE_GUID_CORRELATION = "enable-mule-message-guid-correlation";

    /**
     * Volatile because setEnabled is called by the config manager while other threads read the
     * value; true matches the property's default.
     */
    private volatile boolean enabled = true;

    @Inject
    public MuleMessageGUIDConfiguration(IConfigManager configManager) {
        // Registering here is what lets setEnabled receive changes of
        // ENABLE_MULE_GUID_CORRELATION.
        configManager.registerConfigPropertyChangeListener(this);
    }

    @NodeProperty(key = ENABLE_MULE_GUID_CORRELATION, defaultValue = "true", description = "Correlate Mule flows through the message correlation id")
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }
}

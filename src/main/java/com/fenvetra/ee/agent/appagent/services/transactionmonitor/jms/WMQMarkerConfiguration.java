package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms;

import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodeProperty;
import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodePropertyListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Whether an IBM MQ get starts a business transaction for its destination (the MQ marker). Off
 * by default.
 */
@Singleton
@NodePropertyListener(id = "WMQMarkerConfiguration")
public class WMQMarkerConfiguration {

    public static final String ENABLE_MQ_MARKER = "enable-mq-get-marker";

    /**
     * Volatile, so a changed property is seen by readers without locking. It is false until the
     * property is applied.
     */
    private volatile boolean mqMarkerEnabled;

    @Inject
    public WMQMarkerConfiguration(IConfigManager configManager) {
        // Registering here lets changes to the node property reach setMQMarkerEnabled.
        configManager.registerConfigPropertyChangeListener(this);
    }

    @NodeProperty(key = ENABLE_MQ_MARKER, defaultValue = "false",
            description = "Start a business transaction on an IBM MQ get")
    public void setMQMarkerEnabled(boolean enabled) {
        this.mqMarkerEnabled = enabled;
    }

    public boolean isMQMarkerEnabled() {
        return mqMarkerEnabled;
    }
}

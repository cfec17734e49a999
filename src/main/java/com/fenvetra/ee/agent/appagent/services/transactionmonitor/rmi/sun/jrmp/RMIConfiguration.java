package com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi.sun.jrmp;

import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodeProperty;
import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodePropertyListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Whether plain JRMP (java.rmi) calls are tracked as exit calls. Off by default.
 */
@Singleton
@NodePropertyListener(id = "RMIConfiguration")
public class RMIConfiguration {

    public static final String ENABLE_JRMP = "enable-jrmp-exit-calls";

    /**
     * Volatile, so a value set through the listener is seen by reading threads without locking.
     */
    private volatile boolean jrmpEnabled;

    @Inject
    public RMIConfiguration(IConfigManager configManager) {
        // Registration is what delivers the property to setJRMPEnabled. Until then the field keeps
        // its default of false.
        configManager.registerConfigPropertyChangeListener(this);
    }

    @NodeProperty(key = ENABLE_JRMP, defaultValue = "false", description = "Track JRMP RMI calls as exit calls")
    public void setJRMPEnabled(boolean enabled) {
        this.jrmpEnabled = enabled;
    }

    public boolean isJRMPEnabled() {
        return jrmpEnabled;
    }
}

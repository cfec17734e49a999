package com.fenvetra.ee.agent.appagent.services.transactionmonitor.ibmbpm.rest;

import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodeProperty;
import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodePropertyListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Whether IBM BPM user task work is correlated across threads in the process (node property "ibm-bpm-user-task-in-process-correlation", false by default).
 */
@Singleton
@NodePropertyListener(id = "IbmBpmUserTaskBTInProcessCorrelationConfiguration")
public class IbmBpmUserTaskBTInProcessCorrelationConfiguration {

    public static final String PROPERTY = "ibm-bpm-user-task-in-process-correlation";

    /**
     * Starts false, unlike the naming flags, to match this property's default. Volatile so a value
     * set through setEnabled on a config change is seen by threads calling isEnabled.
     */
    private volatile boolean enabled = false;

    @Inject
    public IbmBpmUserTaskBTInProcessCorrelationConfiguration(IConfigManager configManager) {
        // Registers this singleton for changes of the node property. Changes reach setEnabled
        // through its NodeProperty annotation.
        configManager.registerConfigPropertyChangeListener(this);
    }

    @NodeProperty(key = PROPERTY, defaultValue = "false", description = "Whether IBM BPM user task work is correlated across threads in the process")
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }
}

package com.fenvetra.ee.agent.appagent.services.transactionmonitor.ibmbpm.rest;

import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodeProperty;
import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodePropertyListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Whether IBM BPM user task requests are named after their task (node property "ibm-bpm-user-task-bt-naming", true by default).
 */
@Singleton
@NodePropertyListener(id = "IbmBpmUserTaskBTNamingConfiguration")
public class IbmBpmUserTaskBTNamingConfiguration {

    public static final String PROPERTY = "ibm-bpm-user-task-bt-naming";

    /**
     * Starts true to match the property default. Volatile so a value set through setEnabled on a
     * config change is seen by threads calling isEnabled.
     */
    private volatile boolean enabled = true;

    @Inject
    public IbmBpmUserTaskBTNamingConfiguration(IConfigManager configManager) {
        // Registers this singleton for changes of the node property. Changes reach setEnabled
        // through its NodeProperty annotation.
        configManager.registerConfigPropertyChangeListener(this);
    }

    @NodeProperty(key = PROPERTY, defaultValue = "true", description = "Whether IBM BPM user task requests are named after their task")
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }
}

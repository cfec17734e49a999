package com.fenvetra.ee.agent.appagent.services.transactionmonitor.axon;

import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodeProperty;
import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodePropertyListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Whether Axon command dispatch is tracked: on the sending side as an exit call that carries the
 * correlation header in the command's metadata, on the receiving side as an entry point that
 * continues the sender's transaction. Both are on by default.
 */
@Singleton
@NodePropertyListener(id = "AxonConfiguration")
public class AxonConfiguration {

    public static final String ENABLE_AXON_ENTRY = "enable-axon-entry";
    public static final String ENABLE_AXON_EXIT = "enable-axon-exit";

    /**
     * The flags are volatile so that a value written through a setter is seen by threads reading
     * it without a lock. Until a property is applied, both stay true.
     */
    private volatile boolean entryEnabled = true;
    private volatile boolean exitEnabled = true;

    @Inject
    public AxonConfiguration(IConfigManager configManager) {
        // Registering lets the config manager call the @NodeProperty setters when the matching
        // properties change.
        configManager.registerConfigPropertyChangeListener(this);
    }

    @NodeProperty(key = ENABLE_AXON_ENTRY, defaultValue = "true", description = "Continue transactions on received Axon commands")
    public void setEntryEnabled(boolean enabled) {
        this.entryEnabled = enabled;
    }

    @NodeProperty(key = ENABLE_AXON_EXIT, defaultValue = "true", description = "Track dispatched Axon commands as exit calls")
    public void setExitEnabled(boolean enabled) {
        this.exitEnabled = enabled;
    }

    public boolean isEntryEnabled() {
        return entryEnabled;
    }

    public boolean isExitEnabled() {
        return exitEnabled;
    }
}

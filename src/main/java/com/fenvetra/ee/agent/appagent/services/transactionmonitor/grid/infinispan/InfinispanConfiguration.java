package com.fenvetra.ee.agent.appagent.services.transactionmonitor.grid.infinispan;

import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodeProperty;
import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodePropertyListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Whether Infinispan is instrumented: remote (Hot Rod) cache calls as cache exit calls (on by
 * default) and cache listener notifications as POJO entry points (off by default). The servlet
 * rule applier registers it for node property changes when it starts.
 */
@Singleton
@NodePropertyListener(id = "InfinispanConfiguration")
public class InfinispanConfiguration {

    public static final String ENABLE_EXIT = "enable-infinispan-exit";
    public static final String ENABLE_ENTRY = "enable-infinispan-listener-entry";

    private volatile boolean exitEnabled = true;
    private volatile boolean entryEnabled;

    @Inject
    public InfinispanConfiguration() {
    }

    /**
     * Call this once at start; until then the switches keep their defaults.
     */
    public void registerConfigProperties(IConfigManager configManager) {
        configManager.registerConfigPropertyChangeListener(this);
    }

    @NodeProperty(key = ENABLE_EXIT, defaultValue = "true", description = "Track Infinispan remote cache calls as exit calls")
    public void setExitEnabled(boolean enabled) {
        this.exitEnabled = enabled;
    }

    @NodeProperty(key = ENABLE_ENTRY, defaultValue = "false", description = "Start transactions on Infinispan cache listener notifications")
    public void setEntryEnabled(boolean enabled) {
        this.entryEnabled = enabled;
    }

    public boolean isExitEnabled() {
        return exitEnabled;
    }

    public boolean isEntryEnabled() {
        return entryEnabled;
    }
}

package com.fenvetra.ee.agent.appagent.kernel.dynamicservice.services;

import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodeProperty;
import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodePropertyListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Whether the data pipeline dynamic service may run, as the node property says.
 */
@Singleton
@NodePropertyListener(id = "DataPipelineConfiguration")
public class DataPipelineConfiguration {

    /**
     * False until the property sets it; the property's default is false as well.
     */
    private volatile boolean dataPipelineEnabled;

    @Inject
    public DataPipelineConfiguration(IConfigManager configManager) {
        // Registers for node property changes, which reach the annotated setter below.
        configManager.registerConfigPropertyChangeListener(this);
    }

    @NodeProperty(key = "enable-data-pipeline", description = "Whether the data pipeline service may run", defaultValue = "false")
    public void setDataPipelineEnabled(boolean enabled) {
        // Volatile, so readers on other threads see the latest value without locking.
        this.dataPipelineEnabled = enabled;
    }

    public boolean isDataPipelineEnabled() {
        return dataPipelineEnabled;
    }
}

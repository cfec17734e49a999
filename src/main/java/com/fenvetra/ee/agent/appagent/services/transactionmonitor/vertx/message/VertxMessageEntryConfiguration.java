package com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.message;

import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodeProperty;
import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodePropertyListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Whether messages consumed from the Vert.x event bus start business transactions (the enable-vertx-message-entry node property, on by default).
 */
@Singleton
@NodePropertyListener(id = "VertxMessageEntryConfiguration")
public class VertxMessageEntryConfiguration {
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.vertx.message.VertxMessageEntryConfiguration");

    static final String ENABLED_PROPERTY = "enable-vertx-message-entry";

    /**
     * This starts as true to match the property's default, so entry is on before any value is
     * pushed.
     */
    private volatile boolean enabled = true;

    @Inject
    public VertxMessageEntryConfiguration(IConfigManager configManager) {
        // Registering here is what makes the config manager call setEnabled with the node
        // property.
        configManager.registerConfigPropertyChangeListener(this);
    }

    @NodeProperty(key = ENABLED_PROPERTY, defaultValue = "true", description = "Sets whether Vert.x event bus consumers are entry points")
    public void setEnabled(boolean value) {
        // Only a change is logged; the value is assigned either way.
        if (this.enabled != value) {
            logger.info(ENABLED_PROPERTY + " = " + value);
        }
        this.enabled = value;
    }

    public boolean isEnabled() {
        return enabled;
    }
}

package com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.http;

import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodeProperty;
import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodePropertyListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Whether Vert.x HTTP server requests and client calls are monitored (the enable-vertx-http node property, on by default).
 */
@Singleton
@NodePropertyListener(id = "VertxHttpConfiguration")
public class VertxHttpConfiguration {
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.vertx.http.VertxHttpConfiguration");

    static final String ENABLED_PROPERTY = "enable-vertx-http";

    /**
     * Volatile, so a value set by the property listener is seen by interceptor threads without
     * locking. It starts true, matching the property's default.
     */
    private volatile boolean enabled = true;

    @Inject
    public VertxHttpConfiguration(IConfigManager configManager) {
        // Registering lets changes of the node property reach setEnabled.
        configManager.registerConfigPropertyChangeListener(this);
    }

    @NodeProperty(key = ENABLED_PROPERTY, defaultValue = "true", description = "Sets whether Vert.x HTTP server and client calls are monitored")
    public void setEnabled(boolean value) {
        // Logs only on an actual change, so repeated pushes of the same value stay quiet.
        if (this.enabled != value) {
            logger.info(ENABLED_PROPERTY + " = " + value);
        }
        this.enabled = value;
    }

    public boolean isEnabled() {
        return enabled;
    }
}

package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.webflux.webclient;

import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodeProperty;
import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodePropertyListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Whether calls made with Spring WebClient are monitored as HTTP exit calls (the enable-spring-webclient node property, on by default).
 */
@Singleton
@NodePropertyListener(id = "WebClientConfiguration")
public class WebClientConfiguration {
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.webclient.WebClientConfiguration");

    static final String ENABLED_PROPERTY = "enable-spring-webclient";

    /**
     * Volatile because the setter and the readers may run on different threads. It starts true to
     * match the property default before any value arrives.
     */
    private volatile boolean enabled = true;

    @Inject
    public WebClientConfiguration(IConfigManager configManager) {
        // Registering lets setEnabled receive the enable-spring-webclient value.
        configManager.registerConfigPropertyChangeListener(this);
    }

    @NodeProperty(key = ENABLED_PROPERTY, defaultValue = "true", description = "Sets whether Spring WebClient calls are monitored")
    public void setEnabled(boolean value) {
        // A log line is written only on a change, but the write below is unconditional.
        if (this.enabled != value) {
            logger.info(ENABLED_PROPERTY + " = " + value);
        }
        this.enabled = value;
    }

    public boolean isEnabled() {
        return enabled;
    }
}

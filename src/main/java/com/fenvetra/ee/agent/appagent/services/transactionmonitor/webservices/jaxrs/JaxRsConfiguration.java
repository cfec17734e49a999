package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jaxrs;

import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodeProperty;
import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodePropertyListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * JAX-RS switches: whether a resource method that returns a Callable hands its transaction over to the thread that runs it (the enable-jaxrs-callable-handoff node property, on by default).
 */
@Singleton
@NodePropertyListener(id = "JaxRsConfiguration")
public class JaxRsConfiguration {
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.jaxrs.JaxRsConfiguration");

    static final String CALLABLEHANDOFFENABLED_PROPERTY = "enable-jaxrs-callable-handoff";

    /**
     * Written by property changes and read by interceptors on other threads; volatile makes each
     * change visible to them. The initial true matches the property's default.
     */
    private volatile boolean callableHandoffEnabled = true;

    @Inject
    public JaxRsConfiguration(IConfigManager configManager) {
        // Registers this instance so the @NodeProperty setter receives property values.
        configManager.registerConfigPropertyChangeListener(this);
    }

    @NodeProperty(key = CALLABLEHANDOFFENABLED_PROPERTY, defaultValue = "true", description = "Sets whether JAX-RS Callable results continue the transaction on the thread that runs them")
    public void setCallableHandoffEnabled(boolean value) {
        // Logs only real changes, so the same value pushed again stays quiet.
        if (this.callableHandoffEnabled != value) {
            logger.info(CALLABLEHANDOFFENABLED_PROPERTY + " = " + value);
        }
        this.callableHandoffEnabled = value;
    }

    public boolean isCallableHandoffEnabled() {
        return callableHandoffEnabled;
    }
}

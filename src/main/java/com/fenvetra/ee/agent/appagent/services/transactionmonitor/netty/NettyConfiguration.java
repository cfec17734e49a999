package com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty;

import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodeProperty;
import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodePropertyListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Whether the Netty interceptors do their work, from the enable-netty-monitoring node property
 * (on by default). The interceptors stay in place when it is off and return at once.
 */
@Singleton
@NodePropertyListener(id = "NettyConfiguration")
public class NettyConfiguration {
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.netty.NettyConfiguration");

    static final String ENABLE_NETTY_MONITORING = "enable-netty-monitoring";

    /**
     * Monitoring is on until the first property callback, matching the property's default.
     */
    private volatile boolean enabled = true;

    @Inject
    public NettyConfiguration() {
    }

    /**
     * Subscribes to the node property; called once when the servlet rules are set up.
     */
    public void registerConfigProperties(IConfigManager configManager) {
        // Until this is called, isEnabled keeps returning the initial true.
        configManager.registerConfigPropertyChangeListener(this);
    }

    @NodeProperty(key = ENABLE_NETTY_MONITORING, defaultValue = "true", description = "Sets whether Netty entry and exit calls are monitored")
    public void setEnabled(boolean enabled) {
        // The log line is written only on a real change, so repeated callbacks with the same value
        // stay quiet.
        if (this.enabled != enabled) {
            logger.info("Netty monitoring " + (enabled ? "enabled" : "disabled"));
        }
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }
}

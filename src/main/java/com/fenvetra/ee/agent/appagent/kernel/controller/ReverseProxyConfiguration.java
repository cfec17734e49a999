/*
 * Holds the enable-reverse-proxy node property and pushes each change of its value into
 * JavaAgentReverseProxyUtil, where it replaces the cached flag. The constructor registers the
 * instance with the config manager as a property-change listener.
 */
package com.fenvetra.ee.agent.appagent.kernel.controller;

import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodeProperty;
import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodePropertyListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Configuration for reverse proxy
 */
@Singleton
@NodePropertyListener(id = "ReverseProxyConfiguration")
public class ReverseProxyConfiguration {

    private static final boolean REVERSE_PROXY_STATE = false;
    /**
     * Static and volatile, so every instance and thread sees the same current value.
     */
    private static volatile boolean reverseProxyEnabled = REVERSE_PROXY_STATE;

    private static final IADLogger logger = ADLoggerFactory.getLogger(ReverseProxyConfiguration.class);
    private static final String ENABLE_REVERSE_PROXY = "enable-reverse-proxy";

    @Inject
    public ReverseProxyConfiguration(IConfigManager configManager) {
        configManager.registerConfigPropertyChangeListener(this);
    }

    @NodeProperty(key = ENABLE_REVERSE_PROXY, description = "enable/disable reverse proxy", defaultValue = "false")
    public static void setCaptureEnabled(boolean val) {
        // Only changes are forwarded. Because the field starts false, a false value reaches
        // JavaAgentReverseProxyUtil only after an earlier true. Until then the util keeps the
        // result it resolved from the environment or system property.
        if (reverseProxyEnabled != val) {
            logger.info("Setting " + ENABLE_REVERSE_PROXY + " to " + val);
            reverseProxyEnabled = val;
            JavaAgentReverseProxyUtil.setReverseProxyConfiguration(reverseProxyEnabled);
        }

    }
}

package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.wm;

import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodeProperty;
import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodePropertyListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * webMethods switches, from node properties: whether HTTP dispatch calls are entry points (off
 * by default, the HTTP server entry is used instead) and whether outgoing calls also carry the
 * correlation header the API Gateway reads (off by default).
 */
@Singleton
@NodePropertyListener(id = "WebMethodsConfiguration")
public class WebMethodsConfiguration {
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.WebMethodsConfiguration");

    static final String ENABLE_HTTP_DISPATCH_ENTRY_POINT = "enable-webmethods-http-dispatch-entry-point";
    static final String ENABLE_API_GATEWAY_CORRELATION = "enable-webmethods-api-gateway-correlation";

    /**
     * Both switches are volatile for lock-free reads by other threads. Their initial false matches
     * the declared property defaults.
     */
    private volatile boolean enableWebMethodsHTTPDispatchEntryPoint = false;
    private volatile boolean enableWebMethodsAPIGatewayCorrelation = false;

    @Inject
    public WebMethodsConfiguration(IConfigManager configManager) {
        configManager.registerConfigPropertyChangeListener(this);
    }

    @NodeProperty(key = ENABLE_HTTP_DISPATCH_ENTRY_POINT, defaultValue = "false", description = "Sets whether webMethods HTTP dispatch calls are entry points")
    public void setEnableWebMethodsHTTPDispatchEntryPoint(boolean enabled) {
        // Every call is logged, including one that repeats the current value.
        logger.info(ENABLE_HTTP_DISPATCH_ENTRY_POINT + " = " + enabled);
        this.enableWebMethodsHTTPDispatchEntryPoint = enabled;
    }

    @NodeProperty(key = ENABLE_API_GATEWAY_CORRELATION, defaultValue = "false", description = "Sets whether outgoing webMethods calls carry the API Gateway correlation header")
    public void setEnableWebMethodsAPIGatewayCorrelation(boolean enabled) {
        logger.info(ENABLE_API_GATEWAY_CORRELATION + " = " + enabled);
        this.enableWebMethodsAPIGatewayCorrelation = enabled;
    }

    public boolean isEnableWebMethodsHTTPDispatchEntryPoint() {
        return enableWebMethodsHTTPDispatchEntryPoint;
    }

    public boolean isEnableWebMethodsAPIGatewayCorrelation() {
        return enableWebMethodsAPIGatewayCorrelation;
    }
}

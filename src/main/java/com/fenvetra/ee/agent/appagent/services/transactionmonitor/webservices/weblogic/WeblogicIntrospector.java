package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.weblogic;

import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodeProperty;
import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodePropertyListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Whether the rules on WebLogic's own HttpURLConnection are ignored (the ignore-weblogic-urlconnection-rules node property, off by default), for applications whose outgoing calls are already correlated by the JDK connection rules.
 */
@Singleton
@NodePropertyListener(id = "WeblogicIntrospector")
public class WeblogicIntrospector {
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.ws.weblogic.WeblogicIntrospector");

    static final String IGNOREWEBLOGICURLCONNECTIONRULES_PROPERTY = "ignore-weblogic-urlconnection-rules";

    /**
     * The field is volatile because the config callback writes it and interceptors read it with no
     * lock. It starts false to match the property's default.
     */
    private volatile boolean ignoreWeblogicUrlConnectionRules = false;

    @Inject
    public WeblogicIntrospector(IConfigManager configManager) {
        configManager.registerConfigPropertyChangeListener(this);
    }

    @NodeProperty(key = IGNOREWEBLOGICURLCONNECTIONRULES_PROPERTY, defaultValue = "false", description = "Sets whether the WebLogic HttpURLConnection exit rules are ignored")
    public void setIgnoreWeblogicUrlConnectionRules(boolean value) {
        // Only changes are logged, so repeated or default values stay quiet. The field is written
        // in every case.
        if (this.ignoreWeblogicUrlConnectionRules != value) {
            logger.info(IGNOREWEBLOGICURLCONNECTIONRULES_PROPERTY + " = " + value);
        }
        this.ignoreWeblogicUrlConnectionRules = value;
    }

    public boolean ignoreWeblogicUrlConnectionRules() {
        return ignoreWeblogicUrlConnectionRules;
    }
}

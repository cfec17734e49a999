/*
 * Keeps one on/off switch for Spring REST client correlation, which the config manager updates
 * while the agent runs. The constructor registers the instance as a property listener. The key,
 * default and description for the switch come from the annotation on changeProperty, and isEnabled
 * is read on each intercepted call. The flag is volatile, so a change written on one thread is
 * seen by the others without locking.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.spring;

import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodeProperty;
import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodePropertyListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
@NodePropertyListener(id = "SpringRestClientConfiguration")
public class SpringRestClientConfiguration {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.SpringRestClientConfiguration");

    /**
     * Off until the property says otherwise, matching the annotation's default of "false".
     */
    private static final boolean DEFAULT_ENABLED_STATE = false;
    /**
     * Controls whether the spring client correlation is enabled or disabled
     */
    private volatile boolean enabled = DEFAULT_ENABLED_STATE;

    private static final String ENABLE_SPRING_REST_CLIENT_CORRELATION = "enable-spring-rest-client-correlation";

    @Inject
    public SpringRestClientConfiguration(IConfigManager configManager){
        configManager.registerConfigPropertyChangeListener(this);
    }

    @NodeProperty(key = ENABLE_SPRING_REST_CLIENT_CORRELATION,
            defaultValue = "false",
            description = "Sets whether Spring Rest Client Correlation should be enabled or disabled")
    public void changeProperty(boolean newPropertyValue) {
        // Setting the same value again is a no-op, so the info line is logged only on a real
        // change.
        if (this.enabled != newPropertyValue) {
            logger.info("Setting " + ENABLE_SPRING_REST_CLIENT_CORRELATION + " to " + newPropertyValue);
            this.enabled = newPropertyValue;
        }
    }

    public boolean isEnabled(){
        return enabled;
    }
}

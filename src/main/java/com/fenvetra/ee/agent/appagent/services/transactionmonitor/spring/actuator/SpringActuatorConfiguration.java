/*
 * Holds whether Spring Actuator metric collection is on and which port and path to query. The
 * constructor seeds all three from JVM system properties, falling back to the defaults. Later, the
 * setters and enable and disable let node-property changes override them. The fields are volatile,
 * so a change made on one thread is seen by readers on other threads without locking.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.spring.actuator;

import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.string.StringOperations;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class SpringActuatorConfiguration {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.SpringActuatorConfiguration");

    public static final boolean DEFAULT_ENABLED = false;
    public static final String DEFAULT_PATH = "/actuator";
    public static final int DEFAULT_PORT = 8080;
    private volatile boolean enabled = DEFAULT_ENABLED;
    private volatile int port = DEFAULT_PORT;
    private volatile String path = DEFAULT_PATH;

    @Inject
    public SpringActuatorConfiguration() {
        // The field initialisers above are overwritten here, so the system properties decide the
        // starting state.
        this.enabled = isSystemPropertyForActuatorEnabled();
        this.path = getSystemPropertyForActuatorPath();
        this.port = getSystemPropertyForActuatorPort();
    }

    public void enable() {
        enabled = true;
    }

    public void disable() {
        enabled = false;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        logger.info("Setting spring-actuator-port to " + port);
        this.port = port;
    }

    public String getActuatorPath() {
        return path;
    }

    public void setActuatorPath(String path) {
        logger.info("Setting actuator path to " + path);
        this.path = path;
    }

    public String getSystemPropertyForActuatorPath() {
        // An unset property yields DEFAULT_PATH, /actuator.
        return System.getProperty("appdynamics.spring.actuator.path", SpringActuatorConfiguration.DEFAULT_PATH);
    }

    public int getSystemPropertyForActuatorPort() {
        // DEFAULT_PORT, 8080, is the fallback handed to safeParseInteger along with the raw
        // property text.
        return StringOperations.safeParseInteger(System.getProperty("appdynamics.spring.actuator.port"), SpringActuatorConfiguration.DEFAULT_PORT);
    }

    public boolean isSystemPropertyForActuatorEnabled() {
        // Boolean.parseBoolean gives true only for a non-null value equal to true ignoring case,
        // so unset or "yes" means disabled.
        return Boolean.parseBoolean(System.getProperty("appdynamics.enable.spring.actuator.metrics"));
    }
}

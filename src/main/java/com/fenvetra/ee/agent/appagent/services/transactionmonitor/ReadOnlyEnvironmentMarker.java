/*
 * Holds a single process-wide read-only flag driven by the "read-only-environment" node property.
 * The constructor registers the instance with the config manager so that the annotated static
 * setter can receive the property's value. Callers read the flag through the static getters.
 * Because both flags are static, every instance and caller shares the same state.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodeProperty;
import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodePropertyListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
@NodePropertyListener(id = "ReadOnlyEnvironmentMarker")
public class ReadOnlyEnvironmentMarker {

    private static final IADLogger logger = ADLoggerFactory.getLogger(ReadOnlyEnvironmentMarker.class);

    private static final boolean READ_ONLY_ENVIRONMENT_DEFAULT = false;
    private static final String READ_ONLY_ENVIRONMENT = "read-only-environment";

    /**
     * Volatile so that a value written by the setter on one thread is seen by readers on other
     * threads without locking. The flag stays false until the property is set.
     */
    private static volatile boolean isReadOnlyEnvironment = READ_ONLY_ENVIRONMENT_DEFAULT;
    /**
     * Becomes true on the first setter call, even when that call leaves the value unchanged, and
     * nothing here resets it.
     */
    private static boolean nodePropertySet = false;

    @Inject
    public ReadOnlyEnvironmentMarker(IConfigManager provider) {
        provider.registerConfigPropertyChangeListener(this);
    }

    public static boolean isReadOnlyEnvironmentNodePropertyEnabled() {
        return isReadOnlyEnvironment;
    }

    @NodeProperty(key = READ_ONLY_ENVIRONMENT, 
            description = "Set Read-only environment ", defaultValue = "false")
    public static void setReadOnlyEnvironment(boolean val) {
        nodePropertySet = true;
        // The flag is logged and written only when the value changes. For example, setting false
        // while the flag is already false just marks the property as set.
        if (isReadOnlyEnvironment != val) {
            logger.info("Setting node property [" + READ_ONLY_ENVIRONMENT + "] to " + val);
            isReadOnlyEnvironment = val;
        }
    }

    public static boolean isNodePropertySet() {
        return nodePropertySet;
    }
}

package com.fenvetra.ee.agent.appagent.java9;

import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodeProperty;
import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodePropertyListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Whether the agent may open the packages of named modules to itself (Java9PermissionObtainer).
 * The setting is static so the obtainer reads it without an instance; creating this singleton only
 * registers it for node property changes.
 */
@Singleton
@NodePropertyListener(id = "Java9ModuleAccessConfiguration")
public class Java9ModuleAccessConfiguration {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.Java9ModuleAccessConfiguration");

    private static final String ENABLE_MODULE_ACCESS = "enable-java9-module-access";
    private static volatile boolean moduleAccessEnabled = true;

    @Inject
    public Java9ModuleAccessConfiguration(IConfigManager configManager) {
        configManager.registerConfigPropertyChangeListener(this);
    }

    public static boolean isModuleAccessEnabled() {
        return moduleAccessEnabled;
    }

    @NodeProperty(key = ENABLE_MODULE_ACCESS,
            description = "enable/disable opening the packages of named modules to the agent",
            defaultValue = "true")
    public static void setModuleAccessEnabled(boolean enabled) {
        if (moduleAccessEnabled != enabled) {
            logger.info("Setting " + ENABLE_MODULE_ACCESS + " to " + enabled);
            moduleAccessEnabled = enabled;
        }
    }
}

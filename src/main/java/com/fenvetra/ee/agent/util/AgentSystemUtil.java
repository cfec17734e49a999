package com.fenvetra.ee.agent.util;

import com.fenvetra.ee.util.logging.ILogger;
import com.fenvetra.ee.util.system.SystemUtils;

/**
 * Agent settings read from system properties and environment variables.
 */
public final class AgentSystemUtil {

    /** Set to "true" to give agent threads the agent's class loader as context class loader. */
    public static final String USE_AGENT_CLASSLOADER_AS_CONTEXT = "appdynamics.agent.use.agent.classloader.as.context";

    private AgentSystemUtil() {
    }

    /**
     * The system property {@code sysPropName}, else the environment variable {@code envName};
     * null when neither is set. {@code settingName} names the setting in the debug log.
     */
    public static String getProperty(String sysPropName, String envName, String settingName, ILogger logger) {
        // The system property wins whenever it is set, even when it is empty; the environment is
        // read only when it is unset.
        String value = SystemUtils.getProperty(sysPropName);
        String source = sysPropName;
        if (value == null) {
            value = SystemUtils.getenv(envName);
            source = envName;
        }
        // The value is logged unmasked, and only at debug level; a null result is not logged.
        if (value != null && logger != null && logger.isDebugEnabled()) {
            logger.debug("Setting " + settingName + " taken from " + source + ": " + value);
        }
        return value;
    }

    /**
     * Whether no security manager can be in force: none is installed, so the access control
     * contexts of threads do not need to be managed.
     */
    @SuppressWarnings("removal")
    public static boolean isSecurityManagerRemoved() {
        try {
            // The call is deprecated for removal, hence the suppressed warning.
            return System.getSecurityManager() == null;
        } catch (Throwable t) {
            // Any failure of the call is taken to mean that no security manager is installed.
            return true;
        }
    }

    public static boolean useAgentClassLoaderAsContext() {
        // Only "true", in any letter case, enables this; an unset or other value gives false.
        return Boolean.parseBoolean(SystemUtils.getProperty(USE_AGENT_CLASSLOADER_AS_CONTEXT));
    }
}

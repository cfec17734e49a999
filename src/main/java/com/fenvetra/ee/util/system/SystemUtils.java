package com.fenvetra.ee.util.system;

import com.fenvetra.ee.util.logging.ILogger;

import java.lang.management.ManagementFactory;

/**
 * System properties and environment variables that a security manager may refuse: a refused read
 * counts as unset.
 */
public final class SystemUtils {

    private SystemUtils() {
    }

    /**
     * Null when unset or when the read is refused. The JDK throws on a null or empty name rather
     * than returning null.
     */
    public static String getProperty(String name) {
        try {
            return System.getProperty(name);
        } catch (SecurityException e) {
            return null;
        }
    }

    public static String getProperty(String name, String defaultValue) {
        String value = getProperty(name);
        return value == null ? defaultValue : value;
    }

    /**
     * The startup default of the node property {@code nodePropertyName}: the environment variable
     * {@code envName}, else the system property {@code sysPropName}; null when neither is set. The
     * value found is logged at debug level.
     */
    public static String getProperty(String envName, String sysPropName, String nodePropertyName, ILogger logger) {
        // The environment variable wins over the system property. A null envName reads as unset
        // and goes straight to the property.
        String value = getenv(envName);
        String source = envName;
        if (value == null) {
            value = getProperty(sysPropName);
            source = sysPropName;
        }
        // The value is logged as found and only when it is non-null, so a default left unset
        // leaves no log line.
        if (value != null && logger != null && logger.isDebugEnabled()) {
            logger.debug("Default of " + nodePropertyName + " taken from " + source + ": " + value);
        }
        return value;
    }

    /**
     * System.getenv(null) throws NullPointerException, so a null name is answered here with null
     * instead.
     */
    public static String getenv(String name) {
        if (name == null) {
            return null;
        }
        try {
            return System.getenv(name);
        } catch (SecurityException e) {
            return null;
        }
    }

    /** This JVM's process id; null when it cannot be found. */
    public static String getVMPID(ILogger logger) {
        try {
            // Catching Throwable also covers a runtime without ProcessHandle, where
            // NoClassDefFoundError is thrown rather than an Exception.
            return String.valueOf(ProcessHandle.current().pid());
        } catch (Throwable t) {
            // fall back to the runtime name, "pid@host"
            String name = ManagementFactory.getRuntimeMXBean().getName();
            // For example, "12345@host" gives "12345". A name without '@', or one that starts with
            // it, gives null. If the MXBean call itself throws, that error leaves this method.
            int at = name.indexOf('@');
            if (at > 0) {
                return name.substring(0, at);
            }
            if (logger != null) {
                logger.warn("Could not determine the process id", t);
            }
            return null;
        }
    }
}

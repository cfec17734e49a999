package com.fenvetra.ee.agent.resolver;

import com.fenvetra.ee.util.logging.ILogger;
import com.fenvetra.ee.util.string.StringOperations;

/**
 * Base of the resolvers that read environment variables and system properties.
 */
public abstract class ADefaultResolver implements IResolver {

    protected final ILogger logger;

    protected ADefaultResolver(ILogger logger) {
        this.logger = logger;
    }

    /**
     * Reads a setting: the system property wins over the environment variable; an empty name is
     * not looked up.
     *
     * @param envName      the environment variable, or ""
     * @param propertyName the system property
     * @param description  what the value is, for the log
     * @return the trimmed value, or null when neither is set
     */
    protected String getProperty(String envName, String propertyName, String description) {
        String value = null;
        try {
            if (!StringOperations.isEmpty(propertyName)) {
                value = System.getProperty(propertyName);
            }
            // A blank property falls through to the environment. For example, a property of "  "
            // with the variable set to "x " yields "x".
            if (StringOperations.isEmptyAfterTrim(value) && !StringOperations.isEmpty(envName)) {
                value = System.getenv(envName);
            }
        } catch (SecurityException e) {
            logger.warn(getName() + " could not read " + description, e);
            return null;
        }
        if (StringOperations.isEmptyAfterTrim(value)) {
            return null;
        }
        if (logger.isDebugEnabled()) {
            logger.debug(getName() + " read " + description + " [" + value.trim() + "]");
        }
        return value.trim();
    }
}

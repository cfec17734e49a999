package com.fenvetra.ee.util.properties;

import com.fenvetra.ee.util.logging.ILogger;

import java.util.Collections;
import java.util.Map;

/**
 * Typed reads of a service's configuration properties. A value that cannot be parsed is logged as
 * a warning and the default is used.
 */
public class PropertyReader {

    private final Map<String, String> properties;

    public PropertyReader(Map<String, String> properties) {
        // A null map reads as empty, so every getter returns its default.
        this.properties = properties == null ? Collections.<String, String>emptyMap() : properties;
    }

    /** The trimmed value; null when absent or empty. */
    public String getStringProperty(String name, ILogger logger) {
        String value = properties.get(name);
        // A value of only whitespace counts as absent.
        if (value == null || value.trim().isEmpty()) {
            return null;
        }
        if (logger != null && logger.isDebugEnabled()) {
            logger.debug("Property " + name + " = " + value);
        }
        return value.trim();
    }

    public String getStringProperty(String name, String defaultValue, ILogger logger) {
        String value = getStringProperty(name, logger);
        return value == null ? defaultValue : value;
    }

    public int getIntProperty(String name, int defaultValue, ILogger logger) {
        String value = getStringProperty(name, logger);
        if (value == null) {
            return defaultValue;
        }
        try {
            // A sign is allowed, but a decimal point or a value beyond int range falls back to the
            // default with a warning. For example, " 12 " gives 12 after trimming, and "1.5" gives
            // the default.
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            if (logger != null) {
                logger.warn("Property " + name + " is not a number: [" + value + "], using " + defaultValue);
            }
            return defaultValue;
        }
    }

    /** As {@link #getIntProperty}, but never more than {@code maxValue}, which is also the default. */
    public int getMaxIntProperty(String name, int maxValue, ILogger logger) {
        // The default is maxValue, so an absent or unparsable property gives the maximum. There is
        // no lower bound: "-5" gives -5.
        int value = getIntProperty(name, maxValue, logger);
        if (value > maxValue) {
            if (logger != null) {
                logger.warn("Property " + name + " = " + value + " is above its maximum, using " + maxValue);
            }
            return maxValue;
        }
        return value;
    }

    /** "true"/"false" in any case; anything else gives the default. */
    public boolean getBooleanProperty(String name, boolean defaultValue, ILogger logger) {
        String value = getStringProperty(name, logger);
        if (value == null) {
            return defaultValue;
        }
        // For example, "TRUE" gives true, while "yes" or "1" logs a warning and gives the default.
        if (value.equalsIgnoreCase("true")) {
            return true;
        }
        if (value.equalsIgnoreCase("false")) {
            return false;
        }
        if (logger != null) {
            logger.warn("Property " + name + " is not a boolean: [" + value + "], using " + defaultValue);
        }
        return defaultValue;
    }
}

package com.fenvetra.ee.agent.configuration.impl;

/**
 * Thrown when the agent configuration cannot be read or applied.
 */
public class ConfigException extends Exception {
    private static final long serialVersionUID = 1L;

    public ConfigException(String message) {
        super(message);
    }

    public ConfigException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * The message becomes the cause's toString(), or null when the cause is null.
     */
    public ConfigException(Throwable cause) {
        super(cause);
    }
}

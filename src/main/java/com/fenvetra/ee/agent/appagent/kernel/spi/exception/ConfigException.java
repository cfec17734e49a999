package com.fenvetra.ee.agent.appagent.kernel.spi.exception;

/**
 * Thrown when the agent or proxy configuration is invalid.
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
     * With only a cause given, the message is the cause's toString.
     */
    public ConfigException(Throwable cause) {
        super(cause);
    }
}

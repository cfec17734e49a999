package com.fenvetra.ee.agent.appagent.kernel.spi.exception;

/**
 * Thrown when a service cannot be started.
 */
public class ServiceStartException extends Exception {
    private static final long serialVersionUID = 1L;

    public ServiceStartException(String message) {
        super(message);
    }

    public ServiceStartException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * With only a cause given, the message is the cause's toString.
     */
    public ServiceStartException(Throwable cause) {
        super(cause);
    }
}

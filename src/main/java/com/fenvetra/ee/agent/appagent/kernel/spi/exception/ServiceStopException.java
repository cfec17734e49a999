package com.fenvetra.ee.agent.appagent.kernel.spi.exception;

/**
 * Thrown when a service cannot be stopped.
 */
public class ServiceStopException extends Exception {
    private static final long serialVersionUID = 1L;

    public ServiceStopException(String message) {
        super(message);
    }

    public ServiceStopException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * With only a cause given, the message is the cause's toString.
     */
    public ServiceStopException(Throwable cause) {
        super(cause);
    }
}

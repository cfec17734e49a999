package com.fenvetra.ee.agent.appagent.kernel.spi.exception;

/**
 * Thrown when the agent kernel cannot start.
 */
public class KernelStartException extends Exception {
    private static final long serialVersionUID = 1L;

    public KernelStartException(String message) {
        super(message);
    }

    public KernelStartException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * With only a cause given, the message is the cause's toString.
     */
    public KernelStartException(Throwable cause) {
        super(cause);
    }
}

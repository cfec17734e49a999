package com.fenvetra.ee.rest;

/**
 * Thrown when an incoming request (read on the receiving side) cannot be understood.
 */
public class RequestReadException extends Exception {

    private static final long serialVersionUID = 1L;

    public RequestReadException(String message) {
        super(message);
    }

    /**
     * With only a cause, the message becomes the cause's toString, or null when the cause is null.
     */
    public RequestReadException(Throwable cause) {
        super(cause);
    }

    public RequestReadException(String message, Throwable cause) {
        super(message, cause);
    }
}

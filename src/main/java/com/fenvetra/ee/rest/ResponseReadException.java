package com.fenvetra.ee.rest;

/**
 * Thrown when the answer of the controller to a request cannot be read.
 */
public class ResponseReadException extends Exception {

    private static final long serialVersionUID = 1L;

    public ResponseReadException(String message) {
        super(message);
    }

    /**
     * The message becomes the cause's toString, so the type of a decode failure shows up in logs.
     */
    public ResponseReadException(Throwable cause) {
        super(cause);
    }

    public ResponseReadException(String message, Throwable cause) {
        super(message, cause);
    }
}

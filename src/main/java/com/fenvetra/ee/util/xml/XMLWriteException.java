package com.fenvetra.ee.util.xml;

/**
 * An XML document could not be written out.
 */
public class XMLWriteException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Carries the transformer failure as its cause.
     */
    public XMLWriteException(String message, Throwable cause) {
        super(message, cause);
    }
}

package com.fenvetra.ee.agent.appagent.services.instrumentationsdk.signing;

/**
 * Thrown when a signed jar's content does not match its signature.
 */
public class TamperedException extends Exception {
    /**
     * A fixed serial version keeps serialized instances readable across builds of this class.
     */
    private static final long serialVersionUID = 1L;

    public TamperedException(String message) {
        super(message);
    }

    public TamperedException(String message, Throwable cause) {
        super(message, cause);
    }

    public TamperedException(Throwable cause) {
        super(cause);
    }
}

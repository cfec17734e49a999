package com.fenvetra.ee.util.security.credentialstore.exception;

import java.security.GeneralSecurityException;

/**
 * The seed bound to this machine (made from its network hardware addresses) could not be made.
 */
public class MachineBoundSeedGenerationException extends GeneralSecurityException {

    /**
     * A fixed serial version, so a serialized instance still reads back after this class is
     * recompiled.
     */
    private static final long serialVersionUID = 1L;

    public MachineBoundSeedGenerationException(String message) {
        super(message);
    }

    public MachineBoundSeedGenerationException(String message, Throwable cause) {
        super(message, cause);
    }
}

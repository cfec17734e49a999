package com.fenvetra.ee.util.security.credentialstore.exception;

import java.security.GeneralSecurityException;

/**
 * Obfuscating or deobfuscating a string failed.
 */
public class ObfuscationOperationFailureException extends GeneralSecurityException {

    /**
     * A fixed serial version, so serialized instances still read back after recompiling.
     */
    private static final long serialVersionUID = 1L;

    public ObfuscationOperationFailureException(String message) {
        super(message);
    }

    public ObfuscationOperationFailureException(String message, Throwable cause) {
        super(message, cause);
    }
}

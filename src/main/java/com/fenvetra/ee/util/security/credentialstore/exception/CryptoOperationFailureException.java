package com.fenvetra.ee.util.security.credentialstore.exception;

import java.security.GeneralSecurityException;

/**
 * Encrypting or decrypting with the credential store key failed.
 */
public class CryptoOperationFailureException extends GeneralSecurityException {

    /**
     * A fixed serial version, so serialized instances still read back after recompiling.
     */
    private static final long serialVersionUID = 1L;

    public CryptoOperationFailureException(String message) {
        super(message);
    }

    public CryptoOperationFailureException(String message, Throwable cause) {
        super(message, cause);
    }
}

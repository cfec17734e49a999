package com.fenvetra.ee.util.security.credentialstore.impl;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;

/**
 * Common part of the schemes: the id prefix and the Base64 text form.
 */
abstract class AEncryptionScheme implements IEncryption {

    private final String prefix;

    AEncryptionScheme(String prefix) {
        // A null prefix counts as no prefix, so toText adds nothing and fromText accepts any text.
        this.prefix = prefix == null ? "" : prefix;
    }

    String getPrefix() {
        return prefix;
    }

    String toText(byte[] cipherBytes) {
        return prefix + Base64.getEncoder().encodeToString(cipherBytes);
    }

    /** The cipher bytes of a cipher text carrying this scheme's prefix. */
    byte[] fromText(String cipherText) throws GeneralSecurityException {
        // The prefix is checked before decoding, so a text written by another scheme fails here
        // and not later as a bad key or bad padding.
        if (!cipherText.startsWith(prefix)) {
            throw new GeneralSecurityException("Cipher text does not carry the scheme id \"" + prefix + "\"");
        }
        try {
            return Base64.getDecoder().decode(cipherText.substring(prefix.length()));
        } catch (IllegalArgumentException e) {
            // Rethrown so that callers only need to handle GeneralSecurityException.
            throw new GeneralSecurityException("Cipher text is not Base64", e);
        }
    }

    static byte[] utf8(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    static String utf8(byte[] b) {
        return new String(b, StandardCharsets.UTF_8);
    }
}

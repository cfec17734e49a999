package com.fenvetra.ee.util.security.credentialstore.impl;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;

/**
 * The first scheme: the key's algorithm with its provider's default mode and padding, no IV. Kept
 * to read cipher texts written before the CBC scheme; new texts use the latest scheme.
 */
public class EncryptionSchemeLegacy extends AEncryptionScheme {

    public EncryptionSchemeLegacy(String prefix) {
        super(prefix);
    }

    public String encrypt(String plainText, SecretKey secretKey) throws GeneralSecurityException {
        // Only the algorithm name is given, so the provider picks the mode and padding. Decryption
        // works only while these defaults match the ones in use when the text was written.
        Cipher cipher = Cipher.getInstance(secretKey.getAlgorithm());
        cipher.init(Cipher.ENCRYPT_MODE, secretKey);
        return toText(cipher.doFinal(utf8(plainText)));
    }

    public String decrypt(String cipherText, SecretKey secretKey) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance(secretKey.getAlgorithm());
        // There is no IV to restore, because none was written.
        cipher.init(Cipher.DECRYPT_MODE, secretKey);
        return utf8(cipher.doFinal(fromText(cipherText)));
    }
}

package com.fenvetra.ee.util.security.credentialstore.impl;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

/**
 * The key's algorithm in CBC mode with PKCS5 padding and a random IV per text; the cipher bytes
 * are the IV followed by the encrypted bytes.
 */
public class EncryptionSchemeCBCWithPKCS5Padding extends AEncryptionScheme {

    private static final SecureRandom random = new SecureRandom();

    public EncryptionSchemeCBCWithPKCS5Padding(String prefix) {
        super(prefix);
    }

    /**
     * Cipher instances are stateful and not thread-safe, so each call builds its own.
     */
    private static Cipher cipher(SecretKey key) throws GeneralSecurityException {
        return Cipher.getInstance(key.getAlgorithm() + "/CBC/PKCS5Padding");
    }

    public String encrypt(String plainText, SecretKey secretKey) throws GeneralSecurityException {
        Cipher cipher = cipher(secretKey);
        // The IV is one cipher block and is random per call, so the same plain text encrypts
        // differently each time.
        byte[] iv = new byte[cipher.getBlockSize()];
        random.nextBytes(iv);
        cipher.init(Cipher.ENCRYPT_MODE, secretKey, new IvParameterSpec(iv));
        byte[] encrypted = cipher.doFinal(utf8(plainText));
        // With a 16-byte block cipher, a 5-byte text pads to 16 encrypted bytes: 16 IV + 16 = 32
        // bytes, 44 Base64 characters.
        byte[] out = Arrays.copyOf(iv, iv.length + encrypted.length);
        System.arraycopy(encrypted, 0, out, iv.length, encrypted.length);
        return toText(out);
    }

    public String decrypt(String cipherText, SecretKey secretKey) throws GeneralSecurityException {
        Cipher cipher = cipher(secretKey);
        byte[] all = fromText(cipherText);
        int ivLength = cipher.getBlockSize();
        // A valid text holds at least one padded block after the IV, so anything not longer than
        // the IV has nothing to decrypt.
        if (all.length <= ivLength) {
            throw new GeneralSecurityException("Cipher text too short");
        }
        // The IV is the first block, the same length encrypt wrote.
        cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(all, 0, ivLength));
        return utf8(cipher.doFinal(all, ivLength, all.length - ivLength));
    }
}

package com.fenvetra.ee.agent.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Digests of strings, with one MessageDigest per thread.
 */
public final class FastStringEncoder {

    private static final FastStringEncoder INSTANCE = new FastStringEncoder();
    private static final char[] HEX = "0123456789abcdef".toCharArray();

    /**
     * A MessageDigest is not thread-safe, so each thread gets its own instance.
     */
    private final ThreadLocal<MessageDigest> md5 = new ThreadLocal<MessageDigest>() {
        @Override
        protected MessageDigest initialValue() {
            try {
                return MessageDigest.getInstance("MD5");
            } catch (NoSuchAlgorithmException e) {
                // Every Java platform must provide MD5, so this failure is not expected.
                throw new IllegalStateException("MD5 not available", e);
            }
        }
    };

    private FastStringEncoder() {
    }

    public static FastStringEncoder getInstance() {
        return INSTANCE;
    }

    /** The MD5 digest of the string's UTF-8 bytes, as 32 lower-case hex characters. */
    public String calculateMd5(String s) {
        MessageDigest digest = md5.get();
        // Clears anything left in the digest from an interrupted earlier use; digest() also resets
        // it when it finishes.
        digest.reset();
        byte[] bytes = digest.digest(s.getBytes(StandardCharsets.UTF_8));
        char[] out = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            // The mask undoes sign extension. For byte 0xab (-85), >> 4 gives -6 and & 0xf gives
            // 10, which is 'a'.
            out[2 * i] = HEX[(bytes[i] >> 4) & 0xf];
            out[2 * i + 1] = HEX[bytes[i] & 0xf];
        }
        return new String(out);
    }
}

package com.fenvetra.ee.util.keystore;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

/**
 * A keystore holding the agent's own private key and certificate, presented to the controller for
 * client certificate authentication.
 */
public class AsymmetricKeysStoreWrapper {

    private final KeyStore keyStore;
    private final char[] keyPassword;

    public AsymmetricKeysStoreWrapper(KeyStore keyStore, char[] keyPassword) {
        this.keyStore = keyStore;
        // Copied so that later changes to the caller's array, such as clearing it, do not reach
        // this object.
        this.keyPassword = keyPassword == null ? null : keyPassword.clone();
    }

    /** Loads the keystore file {@code filename} of type {@code format} (for example "PKCS12"). */
    public static AsymmetricKeysStoreWrapper load(String filename, char[] storePassword, String format, char[] keyPassword)
            throws IOException, GeneralSecurityException {
        KeyStore ks = KeyStore.getInstance(format);
        InputStream in = new FileInputStream(filename);
        try {
            ks.load(in, storePassword);
        } finally {
            // Closed even when loading fails, for example on a wrong store password.
            in.close();
        }
        // Without a key password, the store password is used for the key as well.
        return new AsymmetricKeysStoreWrapper(ks, keyPassword != null ? keyPassword : storePassword);
    }

    public KeyStore getKeyStore() {
        return keyStore;
    }

    public char[] getKeyPassword() {
        // A copy, so a caller can clear it without changing this object.
        return keyPassword == null ? null : keyPassword.clone();
    }
}

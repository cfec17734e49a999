/*
 * Opens a keystore file of a given type with its password, and tests whether a keystore file
 * exists on disk.
 */
package com.fenvetra.ee.util.security.credentialstore;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

public class KeyStoreHelper {

    public static KeyStore loadKeyStore(String keyStoreFilename, char[] keyStorePassword, String keyStoreFormat) throws IOException, GeneralSecurityException
    {
        // The stream is opened before the try, so the finally block closes a stream that exists,
        // whether load succeeds or throws on a wrong password or bad format.
        FileInputStream inputStream = new FileInputStream(keyStoreFilename);
        try {
            KeyStore keyStore = KeyStore.getInstance(keyStoreFormat);
            keyStore.load(inputStream, keyStorePassword);
            return keyStore;
        } finally {
            inputStream.close();
        }
    }

    public static boolean checkIfKeyStoreFileExists(String keyStoreFilename) {
        File keyStoreFile = new File(keyStoreFilename);
        return keyStoreFile.exists();
    }

}

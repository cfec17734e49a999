/*
 * Reads the secret key stored under the shared alias from a keystore file, and builds new
 * keystores that hold a freshly generated key. The constructor loads the file through
 * KeyStoreHelper and fetches the key, using the keystore password to unlock the entry as well. To
 * create a store, call createNewKeyStoreInstance, then createNewSecretKeyInStoreInstance, then
 * saveKeyStoreObjectInFileSystem, passing one password to all of them so the constructor can read
 * the key back later.
 */
package com.fenvetra.ee.util.security.credentialstore;

import java.io.FileOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

public class KeyStoreManager {
    private final SecretKey secretKey;

    private static final String TEST_PLAINTEXT = "PlainText_00";

    /**
     * Pairs index by index with SUPPORTED_KEY_LENGTH, so each algorithm is tried at its larger
     * size first: AES 256, AES 128, DESede 168, DESede 112, then DES 56.
     */
    private static final String[] SUPPORTED_CIPHERS = { CredentialStoreContants.SECRET_KEY_ALGORITHM_AES, CredentialStoreContants.SECRET_KEY_ALGORITHM_AES,
            CredentialStoreContants.SECRET_KEY_ALGORITHM_TRIPLE_DES, CredentialStoreContants.SECRET_KEY_ALGORITHM_TRIPLE_DES,
            CredentialStoreContants.SECRET_KEY_ALGORITHM_DES };

    private static final int[] SUPPORTED_KEY_LENGTH = { CredentialStoreContants.AES_KEY_STRENGTH_MAX, CredentialStoreContants.AES_KEY_STRENGTH_LOW,
            CredentialStoreContants.TRIPLE_DES_KEY_STRENGTH_MAX, CredentialStoreContants.TRIPLE_DES_KEY_STRENGTH_LOW,
            CredentialStoreContants.DES_KEY_STRENGTH };

    KeyStoreManager(String keyStoreFilename, char[] keyStorePassword, String keyStoreFormat) throws IOException, GeneralSecurityException
    {
        KeyStore keyStore = KeyStoreHelper.loadKeyStore(keyStoreFilename, keyStorePassword, keyStoreFormat);
        // The keystore password doubles as the entry password, so a key stored under a different
        // password cannot be read here.
        secretKey = fetchSecretKey(CredentialStoreContants.SECRETKEY_ALIAS, keyStorePassword, keyStore);
    }

    private SecretKey fetchSecretKey(String secretKeyAlias, char[] secretKeyPassword, KeyStore keyStore) throws GeneralSecurityException {
        // getEntry returns null when the alias is absent, so the cast succeeds but the call to
        // getSecretKey on the next line then throws NullPointerException.
        KeyStore.SecretKeyEntry secretKeyEntry = (KeyStore.SecretKeyEntry) keyStore.getEntry(secretKeyAlias,
                new KeyStore.PasswordProtection(secretKeyPassword));

        return secretKeyEntry.getSecretKey();
    }

    SecretKey getSecretKey() {
        return this.secretKey;
    }

    /**
     * A missing file, wrong password or unreadable store throws from the constructor rather than
     * producing false.
     */
    public static boolean checkIfValidKeyStoreExists(String keyStoreFilename, char[] keyStorePassword, String keyStoreFormat) throws IOException,
            GeneralSecurityException {
        KeyStoreManager keyStoreManager = new KeyStoreManager(keyStoreFilename, keyStorePassword, keyStoreFormat);

        return (keyStoreManager.getSecretKey() != null);
    }

    /**
     * Encrypts and then decrypts a fixed test string with the new key through EncryptionCommon.
     * Returns the key only if that round trip gives back the same text, and returns null on an
     * unknown algorithm or a crypto error, so the caller moves on to the next pair.
     */
    private static SecretKey generateSecretKey(String algorithm, int keyStrength) {
        SecureRandom random = new SecureRandom();
        try {
            KeyGenerator keyGenerator = KeyGenerator.getInstance(algorithm);
            keyGenerator.init(keyStrength, random);
            SecretKey localSecretKey = keyGenerator.generateKey();

            // Test to see if the secret key supports the required operations.
            String cipherText = EncryptionCommon.encryptPlainTextString(TEST_PLAINTEXT, localSecretKey);
            String plainText = EncryptionCommon.decryptCipherTextString(cipherText, localSecretKey);

            if (plainText.equals(TEST_PLAINTEXT)) {
                return localSecretKey;
            } else {
                return null;
            }
        } catch (NoSuchAlgorithmException e) {
            return null;
        } catch (GeneralSecurityException e) {
            // Encryption interface error.
            return null;
        }
    }

    /**
     * Returns the first key that passes the round trip, for example AES 128 when the runtime
     * rejects AES 256. Returns null if no pair passes.
     */
    private static SecretKey generateSecretKey() throws KeyStoreException {

        for (int i = 0; i < SUPPORTED_CIPHERS.length; i++) {
            SecretKey localSecretKey = generateSecretKey(SUPPORTED_CIPHERS[i], SUPPORTED_KEY_LENGTH[i]);
            if (localSecretKey != null) {
                return localSecretKey;
            }
        }

        return null;
    }

    /**
     * Loading from a null stream gives an empty keystore of the requested type; an IOException
     * there yields null rather than an exception.
     */
    public static KeyStore createNewKeyStoreInstance(String keystoreFormat, char[] keyStorePassword) throws GeneralSecurityException {

        try {
            KeyStore keyStore = KeyStore.getInstance(keystoreFormat);
            keyStore.load(null, keyStorePassword);
            return keyStore;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * The entry password must equal the keystore password for a later KeyStoreManager constructor
     * to read this key back.
     */
    public static SecretKey createNewSecretKeyInStoreInstance(KeyStore keyStore, char[] keyPassword) throws KeyStoreException {
        SecretKey secretKey = generateSecretKey();
        keyStore.setEntry(CredentialStoreContants.SECRETKEY_ALIAS, new KeyStore.SecretKeyEntry(secretKey), new KeyStore.PasswordProtection(keyPassword));
        return secretKey;
    }

    /**
     * Replaces any existing file content. Returns true only when store completes; otherwise the
     * exception propagates after the stream is flushed and closed.
     */
    public static boolean saveKeyStoreObjectInFileSystem(KeyStore keyStore, String keyStoreFilename, char[] keyStorePassword) throws IOException,
            GeneralSecurityException {
        boolean isKeyStoreSavedSuccessfully = false;
        FileOutputStream outputStream = null;
        try {
            outputStream = new FileOutputStream(keyStoreFilename);
            keyStore.store(outputStream, keyStorePassword);
            isKeyStoreSavedSuccessfully = true;
        } finally {
            if (outputStream != null) {
                outputStream.flush();
                outputStream.close();
            }
        }
        return isKeyStoreSavedSuccessfully;
    }
}

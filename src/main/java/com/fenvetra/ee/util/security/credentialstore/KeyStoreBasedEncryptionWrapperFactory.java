package com.fenvetra.ee.util.security.credentialstore;

import java.io.IOException;
import java.security.GeneralSecurityException;

/**
 *  Provides clients with protected files an easy way to instantiate and use encryption/obfuscation code.
 *  Such clients will be using JCEKS keystores by default to hold their encryption keys.
 *
 */
public class KeyStoreBasedEncryptionWrapperFactory {

    /**
     * Creates an instance of encryption/decryption support from an obfuscated password of
     * a JCEKS key store.
     *
     * @param credentialStoreFilename file system file name for a JCEKS credential store
     * @param obfuscatedPassword obfuscated form of the clear text password for the credential store
     *
     * @return {@link KeyStoreBasedEncryptionWrapper} instance.
     *
     * @throws GeneralSecurityException Thrown if invalid secret key is created.
     * @throws IOException
     *            Thrown if the specified keystore does not exist. If the file
     *            exists, but it is not a keystore or in proper format or if
     *            the password is incorrect this exception is thrown.
     */
    public KeyStoreBasedEncryptionWrapper createWithObfuscatedPassword(String credentialStoreFilename, String obfuscatedPassword) throws GeneralSecurityException, IOException
    {
        // Defaults the format to JCEKS.
        return createWithObfuscatedPassword(credentialStoreFilename, obfuscatedPassword, CredentialStoreContants.DEFAULT_KEYSTORE_FORMAT);
    }

    /**
     * Creates an instance of encryption/decryption support from an obfuscated password of
     * a known key store.
     *
     * @param credentialStoreFilename file system file name for a credential store
     * @param obfuscatedPassword obfuscated form of the clear text password for the credential store
     * @param keystoreFormat format of the key store
     *
     * @return {@link KeyStoreBasedEncryptionWrapper} instance.
     *
     * @throws GeneralSecurityException Thrown if invalid secret key is created.
     * @throws IOException
     *            Thrown if the specified keystore does not exist. If the file
     *            exists, but it is not a keystore or in proper format or if
     *            the password is incorrect this exception is thrown.
     */
    public KeyStoreBasedEncryptionWrapper createWithObfuscatedPassword(String credentialStoreFilename, String obfuscatedPassword, String keystoreFormat) throws GeneralSecurityException, IOException
    {
        String credentialStorePassword = ObfuscationWrapper.deobfuscateString(obfuscatedPassword);

        // The recovered clear-text password both opens the store and unlocks its key entry.
        KeyStoreBasedEncryptionWrapper encryptionWrapper = new KeyStoreBasedEncryptionWrapper(credentialStoreFilename, credentialStorePassword, keystoreFormat);

        return encryptionWrapper;
    }

    /**
     * Creates an encryption wrapper associated with a specific JCEKS keystore.
     * 
     * @param credentialStoreFilename
     *            Filename of the keystore.
     * @param password
     *            Clear text password which is used to access the key store.
     * @throws IOException
     *             Thrown if the specified keystore does not exist. If the file
     *             exists, but it is not a keystore or in proper format or if
     *             the password is incorrect this exception is thrown.
     * @throws GeneralSecurityException
     *             Thrown if invalid secretkey is created.
     */
    public KeyStoreBasedEncryptionWrapper createWithClearTextPassword(String credentialStoreFilename, String password) throws GeneralSecurityException, IOException
    {
        return createWithClearTextPassword(credentialStoreFilename, password, CredentialStoreContants.DEFAULT_KEYSTORE_FORMAT);
    }

    /**
     * Creates an encryption wrapper associated with a specific keystore.
     * 
     * @param credentialStoreFilename
     *            Filename of the keystore.
     * @param password
     *            Clear text password which is used to access the key store.
     * @param format
     *            Keystore format used to load the key store.
     * @throws IOException
     *             Thrown if the specified keystore does not exist. If the file
     *             exists, but it is not a keystore or in proper format or if
     *             the password is incorrect this exception is thrown.
     * @throws GeneralSecurityException
     *             Thrown if invalid secretkey is created.
     */
    public KeyStoreBasedEncryptionWrapper createWithClearTextPassword(String credentialStoreFilename, String password, String format) throws GeneralSecurityException, IOException
    {
        // Each call builds a new wrapper and so reads the key store from disk again. Nothing is
        // cached between calls.
        KeyStoreBasedEncryptionWrapper encryptionWrapper = new KeyStoreBasedEncryptionWrapper(credentialStoreFilename, password, format);

        return encryptionWrapper;
    }

}

package com.fenvetra.ee.util.security.credentialstore;

import com.fenvetra.ee.util.security.credentialstore.exception.CryptoOperationFailureException;

import java.io.IOException;
import java.security.GeneralSecurityException;

import javax.crypto.SecretKey;

/**
*
* NOTES - WARNING
* =============================================================================================================================================================================
*
* This encryption scheme depends on a credential and key store which contain a single symmetric key. These stores are assumed to be protected in the following manner.
*
*  1) The location of the credential and key store must be explicitly specified by the user via an external mechanism that cannot be compromised under normal usage.
*
*  2) The password used to access the key store is assumed to be specified using an external mechanism that protects it from being compromised.
*
*  3) The credential store and key store should be located on a machine and directory that has restricted access such that only the authorized owner can read the contents.
*
*  4) During Java file I/O, there are windows when the contents of a file must be stored in temporary memory, and when temporary files are created. It is important that the number
*      of such situations is greatly minimized; any bugs in the software and operating system that inadvertently expose the contents of temporary memory or temporary files must be avoided.
*      An example of such might be Java code that uses a FileOutputStream which would called finalize() upon GC. However, we cannot depend on on GC / finalize() to call #close() on returned objects.
*      This may leave the file handle open while the contents of the file are stored in memory in Java heap space. This memory may then be swapped to disk at an unspecified time. It may also leave the
*      file open. Another example is the use of FileOutputStream in a "try" block without a "finally" block to ensure that close() is called again upon exceptions. We must ensure that any file use by this
*      class is done cleanly.
*
*  5) The user should not use this class simultaneously while accessing the key store via another process. Access using another instance of this class within the same JVM may be allowed.
*      This is because file locks may occur and because one change in the store via one process may not appear in another process using this data.
*
*
*
*/


public class KeyStoreBasedEncryptionWrapper {

    /**
     * Set once in the constructor and never null afterwards. Every encrypt and decrypt call uses
     * this key.
     */
    private SecretKey secretKey;

    /**
     * Creates an instance of this class associated with a specific keystore.
     * 
     * @param keyStoreFilename
     *            Filename which associates with the keystore created for the
     *            instance.
     * @param keyStorePassword
     *            Password which is used to initialize/access the key store.
     * @throws IOException
     *             Thrown if the specified keystore does not exist. If the file
     *             exists, but it is not a keystore or in proper format or if
     *             the password is incorrect this exception is thrown.
     * @throws GeneralSecurityException
     *             Thrown if invalid secretkey is created.
     */
    @Deprecated
    public KeyStoreBasedEncryptionWrapper(String keyStoreFilename,
            char[] keyStorePassword) throws IOException,
            GeneralSecurityException {
        // Same as the three-argument constructor, with JCEKS as the format.
        this(keyStoreFilename, keyStorePassword,
                CredentialStoreContants.DEFAULT_KEYSTORE_FORMAT);
    }

    /**
     * Creates an instance of this class associated with a specific keystore.
     * 
     * @param keyStoreFilename
     *            Filename which associates with the keystore created for the
     *            instance.
     * @param keyStorePassword
     *            Password which is used to initialize/access the key store.
     * @param keyStoreFormat
     *            Keystore format used to load the key store.
     * @throws IOException
     *             Thrown if the specified keystore does not exist. If the file
     *             exists, but it is not a keystore or in proper format or if
     *             the password is incorrect this exception is thrown.
     * @throws GeneralSecurityException
     *             Thrown if invalid secretkey is created.
     */
    @Deprecated
    public KeyStoreBasedEncryptionWrapper(String keyStoreFilename,
            char[] keyStorePassword, String keyStoreFormat) throws IOException,
            GeneralSecurityException {

        // The store password also unlocks the key entry under the fixed alias. A store whose entry
        // has a different password fails here.
        KeyStoreManager keyStoreManager = new KeyStoreManager(keyStoreFilename,
                keyStorePassword, keyStoreFormat);
        this.secretKey = keyStoreManager.getSecretKey();

        // Refuses to build a wrapper without a key, so later calls never pass a null key to
        // EncryptionCommon.
        if (this.secretKey == null) {
            throw new CryptoOperationFailureException(
                    "SecretKey not initialized.");
        }
    }

    /**
     * Package-private String overloads used by the factory. The password is turned into a char
     * array, and a null password throws NullPointerException.
     */
    KeyStoreBasedEncryptionWrapper(String keyStoreFilename,
            String keyStorePassword) throws IOException,
            GeneralSecurityException {
        this(keyStoreFilename, keyStorePassword.toCharArray(),
                CredentialStoreContants.DEFAULT_KEYSTORE_FORMAT);
    }

    KeyStoreBasedEncryptionWrapper(String keyStoreFilename,
            String keyStorePassword, String keyStoreFormat) throws IOException,
            GeneralSecurityException {

        this(keyStoreFilename, keyStorePassword.toCharArray(), keyStoreFormat);
    }

    /**
     * Always writes with the latest scheme. GeneralSecurityException is rethrown as
     * CryptoOperationFailureException, keeping the message and cause.
     */
    public String encryptPlainTextString(String plainText)
            throws CryptoOperationFailureException {
        String encryptedText;

        try {
            encryptedText = EncryptionCommon.encryptPlainTextString(plainText,
                    secretKey);
        } catch (GeneralSecurityException e) {
            throw new CryptoOperationFailureException("Failed to encrypt: "
                    + e.getMessage(), e);
        }
        return encryptedText;
    }


    /**
     * Null input returns null. Text without a recognised prefix, or one that fails under its
     * scheme, is decrypted with the legacy scheme before any error is thrown.
     */
    public String decryptCipherTextString(String cipherText)
            throws CryptoOperationFailureException {
        String decryptedPlainText;

        try {
            decryptedPlainText = EncryptionCommon.decryptCipherTextString(
                    cipherText, secretKey);
        } catch (GeneralSecurityException e) {
            throw new CryptoOperationFailureException("Failed to decrypt: "
                    + e.getMessage(), e);
        }
        return decryptedPlainText;
    }

}

package com.fenvetra.ee.util.security.credentialstore;

import com.fenvetra.ee.util.security.credentialstore.impl.EncryptionSchemeCBCWithPKCS5Padding;
import com.fenvetra.ee.util.security.credentialstore.impl.EncryptionSchemeLegacy;
import com.fenvetra.ee.util.security.credentialstore.impl.IEncryption;

import java.security.GeneralSecurityException;
import java.util.HashMap;

import javax.crypto.SecretKey;

/**
 * Helper class to share encryption code among classes.
 *
 */
final class EncryptionCommon {

    /**
     * Each type needs an entry in both maps below. A type missing from either map makes decryption
     * drop to the legacy scheme.
     */
    enum EncryptionSchemeType { ENCRYPTION_SCHEME_LEGACY, ENCRYPTION_SCHEME_CBC_PKCS5PADDING };

    private static final String PREFIX_SCHEME_ID_EMPTY = "";
    private static final String PREFIX_SCHEME_ID_001 = "-001-";

    /**
     * Must equal the length of PREFIX_SCHEME_ID_001. The empty legacy id can never match a
     * five-character substring, so legacy text is reached only through the fallbacks.
     */
    private static final int ENCRYPTION_SCHEME_PREFIX_LENGTH = 5;

    /**
     * All new ciphertext is written with this scheme. Changing it changes the output format for
     * every caller.
     */
    private static final EncryptionSchemeType latestEncryptionScheme = EncryptionSchemeType.ENCRYPTION_SCHEME_CBC_PKCS5PADDING;

    private static final HashMap<EncryptionSchemeType, IEncryption> encryptionSchemeTypeToEncryptionSchemeMap = new HashMap<EncryptionSchemeType, IEncryption>();

    private static final HashMap<String, EncryptionSchemeType> encryptionIdToSchemeTypeMap;

    // Insert the encryption schemes supported by this class.
    static {
        encryptionSchemeTypeToEncryptionSchemeMap.put(EncryptionSchemeType.ENCRYPTION_SCHEME_LEGACY, new EncryptionSchemeLegacy(PREFIX_SCHEME_ID_EMPTY));

        encryptionSchemeTypeToEncryptionSchemeMap
                .put(EncryptionSchemeType.ENCRYPTION_SCHEME_CBC_PKCS5PADDING, new EncryptionSchemeCBCWithPKCS5Padding(PREFIX_SCHEME_ID_001));
    }

    // Insert the encryption scheme IDs to enum maps supported by this class.
    static {
        encryptionIdToSchemeTypeMap = new HashMap<String, EncryptionSchemeType>();

        encryptionIdToSchemeTypeMap.put(PREFIX_SCHEME_ID_EMPTY, EncryptionSchemeType.ENCRYPTION_SCHEME_LEGACY);

        encryptionIdToSchemeTypeMap.put(PREFIX_SCHEME_ID_001, EncryptionSchemeType.ENCRYPTION_SCHEME_CBC_PKCS5PADDING);
    }

    /**
     * Returns null for null input. The scheme is chosen by the first five characters, and any
     * failure falls back to the legacy scheme.
     */
    static String decryptCipherTextString(String cipherText, SecretKey secretKey) throws GeneralSecurityException {
        String decryptedText;
        if (cipherText == null) {
            return null;
        } else {// Check for the ID string.
            IEncryption chosenEncryptionScheme;
            try {
                // Text shorter than five characters makes substring throw, which sends it straight
                // to the legacy scheme.
                String encryptionSchemePrefix = cipherText.substring(0, ENCRYPTION_SCHEME_PREFIX_LENGTH);
                EncryptionSchemeType encryptionSchemeType = encryptionIdToSchemeTypeMap.get(encryptionSchemePrefix);
                chosenEncryptionScheme = encryptionSchemeTypeToEncryptionSchemeMap.get(encryptionSchemeType);
            } catch (Exception e) {
                // Prefix does not exist so we just use the prefix-less legacy scheme.
                return encryptionSchemeTypeToEncryptionSchemeMap.get(EncryptionSchemeType.ENCRYPTION_SCHEME_LEGACY).decrypt(cipherText, secretKey);
            }

            // See if it decrypts with the encryption scheme.
            // If it doesn't, assume it is because it doesn't really have a prefix versus the prefix occuring
            // because it was generated with the legacy scheme.
            try {
                // An unknown prefix maps to a null type and so to a null scheme. This call then
                // throws and also lands in the legacy fallback, whose own exceptions reach the
                // caller.
                decryptedText = chosenEncryptionScheme.decrypt(cipherText, secretKey);
            } catch (Exception e) {
                // If any exception occurs we will just fall back to the legacy scheme.
                decryptedText = encryptionSchemeTypeToEncryptionSchemeMap.get(EncryptionSchemeType.ENCRYPTION_SCHEME_LEGACY).decrypt(cipherText, secretKey);
            }
        }
        return decryptedText;
    }

    static String encryptPlainTextString(String plainText, SecretKey secretKey) throws GeneralSecurityException {
        // Uses the scheme registered under the -001- id. Text written by the legacy scheme still
        // decrypts through the fallbacks above.
        return encryptionSchemeTypeToEncryptionSchemeMap.get(latestEncryptionScheme).encrypt(plainText, secretKey);
    }
}

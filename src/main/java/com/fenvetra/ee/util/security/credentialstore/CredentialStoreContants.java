/*
 * Holds package-private constants shared by the credential store classes: the alias for the single
 * stored secret key, the default keystore type, and algorithm names paired with key sizes in bits.
 */
package com.fenvetra.ee.util.security.credentialstore;

class CredentialStoreContants {

    static final String SECRETKEY_ALIAS = "secretKeyAlias";

    // Default key store format
    static final String DEFAULT_KEYSTORE_FORMAT = "JCEKS";

    static final String SECRET_KEY_ALGORITHM_AES = "AES";
    static final int AES_KEY_STRENGTH_MAX = 256;
    static final int AES_KEY_STRENGTH_LOW = 128;

    static final String SECRET_KEY_ALGORITHM_TRIPLE_DES = "DESede";
    static final int TRIPLE_DES_KEY_STRENGTH_MAX = 168;
    static final int TRIPLE_DES_KEY_STRENGTH_LOW = 112;

    static final String SECRET_KEY_ALGORITHM_DES = "DES";
    static final int DES_KEY_STRENGTH = 56;
    
}

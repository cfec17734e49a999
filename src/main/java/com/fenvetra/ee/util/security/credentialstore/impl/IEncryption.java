package com.fenvetra.ee.util.security.credentialstore.impl;

import java.security.GeneralSecurityException;

import javax.crypto.SecretKey;

/**
 * One encryption scheme of the credential store. Its cipher texts start with the scheme's id
 * prefix, so a cipher text tells which scheme made it.
 */
public interface IEncryption {

    /** The cipher text of the UTF-8 bytes of {@code plainText}, as prefix + Base64. */
    String encrypt(String plainText, SecretKey secretKey) throws GeneralSecurityException;

    /** The plain text of a cipher text made by {@link #encrypt}. */
    String decrypt(String cipherText, SecretKey secretKey) throws GeneralSecurityException;
}

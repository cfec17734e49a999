package com.fenvetra.ee.util.security.credentialstore;

import com.fenvetra.ee.util.security.credentialstore.impl.EncryptionSchemeCBCWithPKCS5Padding;
import com.fenvetra.ee.util.security.credentialstore.impl.EncryptionSchemeLegacy;

import org.junit.Test;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

public class ObfuscationWrapperTest {

    @Test
    public void obfuscatedPasswordComesBack() throws Exception {
        String obfuscated = ObfuscationWrapper.obfuscateString("s3cret", false);
        assertNotEquals("s3cret", obfuscated);
        assertEquals("s3cret", ObfuscationWrapper.deobfuscateString(obfuscated));
    }

    @Test
    public void newTextsUseCbcSchemeAndLegacyTextsStillDecrypt() throws Exception {
        SecretKey key = KeyGenerator.getInstance("AES").generateKey();
        String cbc = EncryptionCommon.encryptPlainTextString("pw", key);
        // The CBC scheme writes the "-001-" prefix, the prefix this test also passes to its
        // constructor.
        assertTrue(cbc.startsWith("-001-"));
        // a random IV per text
        assertNotEquals(cbc, EncryptionCommon.encryptPlainTextString("pw", key));
        assertEquals("pw", EncryptionCommon.decryptCipherTextString(cbc, key));

        String legacy = new EncryptionSchemeLegacy("").encrypt("pw", key);
        // Cipher text from the legacy scheme must still decrypt through the common entry point
        // with the same key.
        assertEquals("pw", EncryptionCommon.decryptCipherTextString(legacy, key));
        // The CBC scheme on its own also decrypts the prefixed text.
        assertEquals("pw", new EncryptionSchemeCBCWithPKCS5Padding("-001-").decrypt(cbc, key));
    }
}

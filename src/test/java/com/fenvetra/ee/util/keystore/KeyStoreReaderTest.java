package com.fenvetra.ee.util.keystore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class KeyStoreReaderTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @Test
    public void copiesTheCertificatesOfAKeystoreIntoANewTruststore() throws Exception {
        File in = new File(dir.getRoot(), "in.jks");
        File out = new File(dir.getRoot(), "out.jks");
        // Uses keytool from the running Java, so the store it writes has the type that
        // KeyStore.getDefaultType() of the same runtime reads.
        String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
        // keytool -genkeypair stores a private key with a self-signed certificate under the alias
        // "server", valid for 2 days.
        Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "server", "-keyalg", "RSA",
                "-keysize", "2048", "-dname", "CN=test", "-validity", "2", "-keystore", in.getPath(),
                "-storepass", "secret", "-keypass", "secret").inheritIO().start();
        assertEquals(0, p.waitFor());

        // The arguments are the source store, the target store and the password, and the target is
        // read back with the same password.
        KeyStoreReader.main(new String[] {in.getPath(), out.getPath(), "secret"});

        KeyStore source = KeyStoreReader.readKeyStoreFile(in.getPath(), "secret");
        KeyStore trust = KeyStore.getInstance(KeyStore.getDefaultType());
        try (InputStream s = new FileInputStream(out)) {
            trust.load(s, "secret".toCharArray());
        }
        assertTrue(trust.isCertificateEntry("server"));
        // Only the certificate is copied, never the private key.
        assertFalse(trust.isKeyEntry("server"));
        assertEquals(source.getCertificate("server"), trust.getCertificate("server"));
    }
}

package com.fenvetra.ee.agent.appagent.services.instrumentationsdk.signing;

import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import java.security.cert.Certificate;
import java.util.List;
import java.util.jar.JarFile;

/**
 * Accepts a jar when signing checks are off, or when every class of it is signed by one of the
 * trusted certificates.
 */
public class SignedJarValidator {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.instrumentationsdk.SignedJarValidator");

    private final boolean signingEnabled;

    public SignedJarValidator(boolean signingEnabled) {
        this.signingEnabled = signingEnabled;
    }

    /**
     * @throws TamperedException when the jar's content does not match its signatures
     */
    public boolean isValid(List<Certificate> trustedCertificates, JarFile jarFile) throws TamperedException {
        // With checks off, neither the certificates nor the jar are looked at.
        if (!signingEnabled) {
            return true;
        }
        // The first certificate that signs the jar is enough; an empty list accepts no jar while
        // checks are on.
        for (Certificate certificate : trustedCertificates) {
            try {
                if (JarChecker.isJarSignedByCertificate(logger, jarFile, certificate)) {
                    return true;
                }
            } catch (SecurityException e) {
                logger.warn("Jar " + jarFile.getName() + " is not signed as required: " + e.getMessage());
                return false;
            }
        }
        return false;
    }
}

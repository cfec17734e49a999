package com.fenvetra.ee.agent.resolver;

import com.fenvetra.ee.util.logging.ILogger;

import java.net.InetAddress;

/**
 * Tells this host's name, shortened as the configuration asks.
 */
final class DefaultHostIdentifierResolverHelper {

    private DefaultHostIdentifierResolverHelper() {
    }

    /**
     * @param truncation how to shorten the name, or null to keep it whole
     * @return the host name, or null when it cannot be found
     */
    static String determineHostInfo(ILogger logger, String resolverName, DefaultHostIdentifierResolver.TruncateHostname truncation) {
        // The host name is looked up on every call and never cached.
        String hostName;
        try {
            // The reverse lookup can be slow; when it finds no name, the JDK returns the address
            // as text instead.
            hostName = InetAddress.getLocalHost().getCanonicalHostName();
        } catch (Exception e) {
            logger.warn(resolverName + " could not determine the host name", e);
            return null;
        }
        if (hostName == null) {
            return null;
        }
        // A null truncation keeps the name whole; otherwise the configured truncation decides the
        // result.
        return truncation == null ? hostName : truncation.doTruncation(hostName, logger);
    }
}

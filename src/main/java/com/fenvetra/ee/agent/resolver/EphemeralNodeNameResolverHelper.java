package com.fenvetra.ee.agent.resolver;

import java.net.InetAddress;
import java.util.UUID;

/**
 * Names a node that exists only for the life of this process.
 */
public final class EphemeralNodeNameResolverHelper {

    private EphemeralNodeNameResolverHelper() {
    }

    /**
     * @return the host name followed by a random suffix, so two processes never share the name
     */
    public static String generateEphemeralNodeName() {
        String host;
        try {
            host = InetAddress.getLocalHost().getHostName();
        } catch (Exception e) {
            // Used when the local host cannot be resolved, so a name is still returned.
            host = "node";
        }
        // The first eight characters of a random UUID are hex, for example "web01-3f2a9c1b".
        return host + "-" + UUID.randomUUID().toString().substring(0, 8);
    }
}

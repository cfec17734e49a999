package com.fenvetra.ee.agent.resolver;

import com.fenvetra.ee.util.logging.ILogger;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Lists the addresses of this host's network interfaces that are up, leaving out loopback.
 */
public final class DefaultIPAddressResolverHelper {

    private DefaultIPAddressResolverHelper() {
    }

    /**
     * @return the addresses, or null when the interfaces could not be read
     */
    public static String[] determineIPAddresses(ILogger logger) {
        try {
            List<String> addresses = new ArrayList<String>();
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                // A host whose only interface is loopback gives an empty array, not null.
                if (!ni.isUp() || ni.isLoopback()) {
                    continue;
                }
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    String text = address.getHostAddress();
                    // IPv6 addresses can carry a scope after '%'; for example "fe80::1%eth0" is
                    // stored as "fe80::1".
                    int zone = text.indexOf('%');
                    addresses.add(zone >= 0 ? text.substring(0, zone) : text);
                }
            }
            return addresses.toArray(new String[0]);
        } catch (Exception e) {
            logger.warn("Unable to determine the IP addresses of this host", e);
            return null;
        }
    }
}

/*
 * Resolves the address afresh on each call, with no caching; any exception from InetAddress yields
 * EMPTY_HOSTNAME instead.
 */
package com.fenvetra.ee.agent.util.dns;

import java.net.InetAddress;

public class DirectReverseDnsCache implements IReverseDnsCache{
    @Override
    public String getHostName(String ipAddress) {
        try {
            InetAddress addr = InetAddress.getByName(ipAddress);
            return addr.getHostName();
        } catch (Exception e) {
            return ReverseDnsCacheConstant.EMPTY_HOSTNAME;
        }
    }
}

package com.fenvetra.ee.agent.resolver;

/**
 * Finds this host's IP addresses.
 */
public interface IIPAddressResolver extends IResolver {
    /**
     * Holds what the last run found; see resolutionSucceeded.
     */
    String[] getIPAddresses();
}

/*
 * Obtains an array of IP addresses from DefaultIPAddressResolverHelper.determineIPAddresses when
 * run is called, logs the addresses at info level if any were found, and exposes the array through
 * getIPAddresses.
 */
package com.fenvetra.ee.agent.resolver;

import com.fenvetra.ee.util.collections.CollectionHelper;
import com.fenvetra.ee.util.logging.ILogger;

public class DefaultIPAddressResolver extends ADefaultResolver implements IIPAddressResolver {

    private String[] ipAddresses;

    public DefaultIPAddressResolver(ILogger logger) {
        super(logger);
    }

    public String getName() {
        return "Default IP Address Resolver";
    }

    public String[] getIPAddresses() {
        return ipAddresses;
    }

    public boolean resolveAsync() {
        return false;
    }

    public void run() {
        logger.debug(getName() + " is running");
        ipAddresses = DefaultIPAddressResolverHelper.determineIPAddresses(logger);
        // An empty array is not logged, but it still counts as success below; only a null result
        // from the helper fails.
        if(ipAddresses != null && ipAddresses.length > 0) {
            logger.info(getName() + " found IP addresses [" + CollectionHelper.arrayToString(ipAddresses) + "]");
        }
        logger.debug(getName() + " finished running");
    }

    public boolean resolutionSucceeded() {
        return ipAddresses != null;
    }
}

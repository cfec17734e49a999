/*
 * Answers host-name lookups for IP addresses from a BoundedAsyncUpdateCacheConcurrentHashMap. Both
 * the map's loader and the putAsync supplier used on a miss call performReverseDnsLookup, so every
 * resolution goes through the same error handling.
 */
package com.fenvetra.ee.agent.util.dns;

import com.fenvetra.ee.agent.util.bounded.collections.BoundedAsyncUpdateCacheConcurrentHashMap;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.collections.bounded.BoundsPolicy;
import com.fenvetra.ee.util.spi.IAgentScheduledThreadPoolExecutor;

import java.net.InetAddress;

public class ReverseDnsCache implements IReverseDnsCache {

    private final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.ReverseDnsCache");
    private final BoundedAsyncUpdateCacheConcurrentHashMap<String, String> cache;

    public ReverseDnsCache(IAgentScheduledThreadPoolExecutor iAgentScheduledThreadPoolExecutor, int maxCacheSize, int cacheUpdatePeriodInSeconds) {
        // The loader lambda's parameter is untyped, which is why it is cast to String before the
        // lookup.
        cache = new BoundedAsyncUpdateCacheConcurrentHashMap<>(
                0,
                maxCacheSize,
                cacheUpdatePeriodInSeconds,
                BoundsPolicy.WARN_IF_BOUND_EXCEEDED,
                "TransactionMonitoringService",
                ReverseDnsCacheConstant.REVERSE_DNS_CACHE_MAX_SIZE,
                iAgentScheduledThreadPoolExecutor,
                (ipAddress) -> performReverseDnsLookup((String) ipAddress));
    }

    /**
     * Failures are logged with the address and turned into EMPTY_HOSTNAME, so no Exception escapes
     * to the map.
     */
    private String performReverseDnsLookup(String ipAddress) {
        try {
            InetAddress inetAddress = InetAddress.getByName(ipAddress);
            return inetAddress.getHostName();
        } catch (Exception e) {
            logger.error("failed to perform reverse DNS lookup for IP address: " + ipAddress, e);
            return ReverseDnsCacheConstant.EMPTY_HOSTNAME;
        }
    }

    @Override
    public String getHostName(String ipAddress) {
        // Perform the lookup only if the ipAddress is not in the cache
        String hostName = cache.get(ipAddress);
        if (hostName == null) {
            // On a miss the result of putAsync is returned, and a null from it becomes
            // EMPTY_HOSTNAME, which keeps the non-null contract of IReverseDnsCache.
            hostName = cache.putAsync(ipAddress, () -> performReverseDnsLookup(ipAddress));
            return (hostName == null) ? ReverseDnsCacheConstant.EMPTY_HOSTNAME : hostName;
        }
        return hostName;
    }
}

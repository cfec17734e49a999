package com.fenvetra.ee.agent.util.dns;

public final class ReverseDnsCacheConstant {

    private ReverseDnsCacheConstant() {
    }
    /**
     * System property to select the mode of the Reverse DNS Lookup cache
     */
    public static final String ENABLED_REVERSE_DNS_CACHE_PROPERTY = "reverse.dns.cache.mode";
    /**
     * The environment variable name is used as a fallback when the system property is not set.
     */
    public static final String ENABLED_REVERSE_DNS_CACHE_ENV_PROPERTY = "REVERSE_DNS_CACHE_MODE";

    /**
     * Must match the name of a ReverseDnsCacheMode constant, because it is parsed with valueOf.
     */
    public static final String DEFAULT_REVERSE_DNS_CACHE_MODE = "CACHE_MODE";

    /**
     * The default max size for the cache that stores the mapping of IP address to host name
     */
    public static final int DEFAULT_DNS_MAX_CACHE_SIZE = 1000;

    /**
     * System property for setting the max cache size
     */
    public static final String REVERSE_DNS_CACHE_DEFAULT_MAX_SIZE_PROPERTY = "reverse.dns.cache.default.max.size";
    public static final String REVERSE_DNS_CACHE_DEFAULT_MAX_SIZE_ENV_PROPERTY = "REVERSE_DNS_CACHE_DEFAULT_MAX_SIZE";

    /**
     * The default update period for Reverse DNS Lookup Cache in seconds
     */
    public static final int DEFAULT_UPDATE_PERIOD_IN_SECONDS = 300;
    /**
     * System property for setting the cache update period in seconds
     */
    public static final String REVERSE_DNS_UPDATE_PERIOD_PROPERTY = "reverse.dns.update.period.in.seconds";
    public static final String REVERSE_DNS_UPDATE_PERIOD_ENV_PROPERTY = "REVERSE_DNS_UPDATE_PERIOD_IN_SECONDS";
    /**
     * Passed to the bounded map as the property name that governs its limit.
     */
    public static final String REVERSE_DNS_CACHE_MAX_SIZE = "reverse.dns.cache.max.size";
    /**
     * This is the "unknown host" result that every implementation returns in place of null.
     */
    public static final String EMPTY_HOSTNAME = "";

    enum ReverseDnsCacheMode {
        CACHE_MODE,
        NOOP_MODE,
        DIRECT_MODE
    }
}

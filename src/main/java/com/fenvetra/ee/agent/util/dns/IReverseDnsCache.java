package com.fenvetra.ee.agent.util.dns;

/**
 * The caller can rely on a non-null result from every implementation.
 */
public interface IReverseDnsCache {
    /**
     * Returns the host name corresponding to the input <i>ipAddress</i>, or the empty string if it is not known.
     *
     * <p>Implementations must not return {@code null}.
     *
     * @param ipAddress the ip address string to lookup the host name for
     *
     * @return the host name or empty string
     */
    String getHostName(String ipAddress);
}

package com.fenvetra.ee.agent.util.dns;

public class NoopReverseDnsCache implements IReverseDnsCache {
    /**
     * Returns the host name corresponding to <i>ipAddress</i>.
     *
     * @param ipAddress the ip address string to lookup the host name for
     *
     * @return will always return the empty string
     */
    @Override
    public String getHostName(String ipAddress) {
        return ReverseDnsCacheConstant.EMPTY_HOSTNAME;
    }
}

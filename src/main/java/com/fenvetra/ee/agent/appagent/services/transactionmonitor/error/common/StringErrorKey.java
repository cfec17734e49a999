package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.spi.ErrorKey;

/**
 * Error key given by a plain string, such as the name of a logger message ADD.
 */
public class StringErrorKey extends ErrorKey
{
    private final String key;

    /**
     * A null key is allowed: it equals only other null keys and hashes to 0.
     */
    public StringErrorKey(String key)
    {
        this.key = key;
    }

    @Override
    public String getKeyString()
    {
        return key;
    }
}

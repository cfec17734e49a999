package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.http;

import com.fenvetra.ee.util.javaspecific.collections.ADConcurrentHashMap;
import com.fenvetra.ee.util.spi.IAgentAtomicInteger;

/**
 * An HTTP error code with the URLs it was seen on and how often; keys are equal by code. The ADD
 * id is that of the error the code was registered under, -1 when none.
 */
public class HttpErrorCodeKey
{
    private final int errorCode;
    private final long addId;
    /**
     * A concurrent map, so request threads can add URLs and counts at the same time.
     */
    private final ADConcurrentHashMap<String, IAgentAtomicInteger> urlCounts =
            new ADConcurrentHashMap<String, IAgentAtomicInteger>();

    public HttpErrorCodeKey(int errorCode)
    {
        this(errorCode, -1L);
    }

    public HttpErrorCodeKey(int errorCode, long addId)
    {
        this.errorCode = errorCode;
        this.addId = addId;
    }

    public int getErrorCode()
    {
        return errorCode;
    }

    public long getAddId()
    {
        return addId;
    }

    /**
     * @return URL to number of times the code was seen on it
     */
    public ADConcurrentHashMap<String, IAgentAtomicInteger> getValue()
    {
        return urlCounts;
    }

    @Override
    public boolean equals(Object o)
    {
        // Equality and hash use the code only, ignoring the ADD id and URL counts. A key made from
        // just the code therefore finds one stored with an id.
        return o instanceof HttpErrorCodeKey && ((HttpErrorCodeKey) o).errorCode == errorCode;
    }

    @Override
    public int hashCode()
    {
        return errorCode;
    }

    @Override
    public String toString()
    {
        return "HttpErrorCode[" + errorCode + "]";
    }
}

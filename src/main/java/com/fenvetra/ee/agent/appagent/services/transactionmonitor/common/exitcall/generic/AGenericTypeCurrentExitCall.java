package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.generic;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFastTransactionExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;

/**
 * Exit call of a generic exit type: the backend is named from its host and port.
 */
public class AGenericTypeCurrentExitCall extends CurrentExitCall
{
    /**
     * Timing starts on the calling thread; the other constructor takes the start times from a call
     * begun elsewhere.
     */
    protected AGenericTypeCurrentExitCall(AFastTransactionExitPointInterceptor interceptor)
    {
        super(interceptor);
    }

    /**
     * For a call that started on another thread: timed from the given start.
     */
    protected AGenericTypeCurrentExitCall(AFastTransactionExitPointInterceptor interceptor, long startTimeInMS, long startTimeInNS)
    {
        super(interceptor, startTimeInMS, startTimeInNS);
    }

    private String host;
    private String port;

    /** The host of the called backend; subclasses that read it lazily override this. */
    public String getHost()
    {
        return host;
    }

    public String getPort()
    {
        return port;
    }

    /**
     * Stored as given. Either may be null, and the cache key then holds the text "null".
     */
    protected void setHostAndPort(String host, String port)
    {
        this.host = host;
        this.port = port;
    }

    /**
     * "host:port", the key such backends were cached under.
     */
    public String getOldFashionedCacheKey(Object invokedObject)
    {
        // Goes through the getters, not the fields, so a subclass that reads host or port lazily
        // still gets a full key. The invoked object does not enter the key.
        return getHost() + ":" + getPort();
    }
}

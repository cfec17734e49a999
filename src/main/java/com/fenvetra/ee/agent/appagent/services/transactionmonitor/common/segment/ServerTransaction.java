package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.segment;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.AgentBusinessTransaction;

/**
 * The server side view of a segment: its BT and the request URL and URI as received (before
 * scrubbing), which a synthesized root snapshot shows.
 */
public class ServerTransaction
{
    private final AgentBusinessTransaction businessTransaction;
    /**
     * Both fields are volatile but written separately, so a reader on another thread may see the
     * new URL together with the old URI.
     */
    private volatile String unscrubbedUrl;
    private volatile String unscrubbedUri;

    public ServerTransaction(AgentBusinessTransaction businessTransaction)
    {
        this.businessTransaction = businessTransaction;
    }

    public AgentBusinessTransaction getBusinessTransaction()
    {
        return businessTransaction;
    }

    /**
     * Replaces both values, null included.
     */
    public void storeRequestUri(String url, String uri)
    {
        this.unscrubbedUrl = url;
        this.unscrubbedUri = uri;
    }

    public String getUnscrubbedUrl()
    {
        return unscrubbedUrl;
    }

    public String getUnscrubbedUri()
    {
        return unscrubbedUri;
    }
}

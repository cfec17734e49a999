package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.segment;


public class ServerTransaction
{
    private String unscrubbedUri;
    private Object businessTransaction;
    private Object unscrubbedUrl;

    public String getUnscrubbedUri()
    {
        return unscrubbedUri;
    }

    public Object getBusinessTransaction()
    {
        return businessTransaction;
    }

    public Object getUnscrubbedUrl()
    {
        return unscrubbedUrl;
    }
}

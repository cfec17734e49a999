package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.http;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.AErrorObject;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.spi.ErrorType;

/**
 * An HTTP error code error. It counts under its rule's name; the context (the code, and the URL
 * when reported per URL) is its summary.
 */
public class HttpErrorCodeObject extends AErrorObject
{
    private final HttpErrorCodeConfig config;
    private final String context;

    public HttpErrorCodeObject(HttpErrorCodeConfig config, String context)
    {
        this.config = config;
        this.context = context;
        // Only a single-code rule fixes the error code. For a range, the object cannot tell which
        // code was hit, so none is set here.
        if (config.getLowerBound() == config.getUpperBound())
        {
            setErrorCode(config.getLowerBound());
        }
    }

    public HttpErrorCodeConfig getConfig()
    {
        return config;
    }

    public String getContext()
    {
        return context;
    }

    @Override
    public ErrorType getType()
    {
        return ErrorType.HTTP_ERROR_CODE;
    }

    @Override
    public String getDisplayName()
    {
        return config.getName();
    }

    @Override
    public String getUniqueKeyString()
    {
        return config.getName();
    }

    @Override
    public String getSummaryForADD()
    {
        return config.getName();
    }

    @Override
    public String getSummary()
    {
        // The summary is the bare context. For the default 404 rule with context "404", the event
        // summary is "HTTP Error Code : 404 : 404".
        return context;
    }

    @Override
    public String getEventSummary()
    {
        return config.getName() + " : " + context;
    }

    @Override
    public String getEventDetail()
    {
        return getEventSummary();
    }
}

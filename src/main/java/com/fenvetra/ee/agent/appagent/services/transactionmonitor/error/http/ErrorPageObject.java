package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.http;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.AErrorObject;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.spi.ErrorType;

/**
 * Error for a request that ended on an error page; counted under the page rule's name.
 */
public class ErrorPageObject extends AErrorObject
{
    private final ErrorPageConfig config;
    private final String context;

    public ErrorPageObject(ErrorPageConfig config, String context)
    {
        this.config = config;
        this.context = context;
    }

    public String getContext()
    {
        return context;
    }

    @Override
    public ErrorType getType()
    {
        return ErrorType.ERROR_PAGE;
    }

    @Override
    public String getDisplayName()
    {
        return config.getName();
    }

    /**
     * Keyed by the rule name only, so all requests ending on one rule's pages count as one error
     * whatever their context.
     */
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
        // Without a context, the summary falls back to the rule name.
        return context != null ? context : config.getName();
    }

    @Override
    public String getEventSummary()
    {
        // For example, rule "Oops" with context "/err.jsp" gives "Oops : /err.jsp".
        return context != null ? config.getName() + " : " + context : config.getName();
    }

    @Override
    public String getEventDetail()
    {
        return getEventSummary();
    }
}

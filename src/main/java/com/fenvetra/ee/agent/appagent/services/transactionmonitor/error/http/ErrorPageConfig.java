package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.http;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;

/**
 * An error page rule: a request forwarded or redirected to a page the match accepts is the error of
 * this name.
 */
public class ErrorPageConfig
{
    private final String name;
    private final StringMatch match;

    public ErrorPageConfig(String name, StringMatch match)
    {
        this.name = name;
        this.match = match;
    }

    public String getName()
    {
        return name;
    }

    public StringMatch getMatch()
    {
        return match;
    }

    public boolean isErrorPage(String page)
    {
        // A null page, or a rule without a match, is never an error page, so callers need no null
        // checks of their own.
        return page != null && match != null && match.matchString(page);
    }

    @Override
    public String toString()
    {
        return "[" + name + ": " + match + "]";
    }
}

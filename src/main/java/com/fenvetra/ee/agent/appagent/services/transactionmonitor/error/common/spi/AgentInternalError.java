package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.spi;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.AErrorObject;

/**
 * An error inside the agent itself. It is counted and registered like other errors but never
 * attached to a business transaction.
 */
public class AgentInternalError extends AErrorObject
{
    private final String name;
    private final String message;

    public AgentInternalError(String name, String message)
    {
        this.name = name;
        this.message = message;
        // Starts as not a transaction error and as an application error event. Callers can still
        // change both through the setters.
        setIsTransactionError(false);
        setApplicationErrorEvent(true);
    }

    public String getName()
    {
        return name;
    }

    public String getMessage()
    {
        return message;
    }

    @Override
    public ErrorType getType()
    {
        return ErrorType.AGENT_INTERNAL_ERROR;
    }

    @Override
    public String getDisplayName()
    {
        return name;
    }

    @Override
    public String getUniqueKeyString()
    {
        return name;
    }

    @Override
    public String getSummary()
    {
        // Falls back to the name when there is no message.
        return message != null ? message : name;
    }

    @Override
    public String getEventDetail()
    {
        return getSummary();
    }
}

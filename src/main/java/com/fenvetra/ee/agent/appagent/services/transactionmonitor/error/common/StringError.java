package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.spi.ErrorType;

/**
 * Error described by a message alone. The message is its summary, its detail and its key, so equal
 * messages are one error.
 */
public class StringError extends AErrorObject
{
    private final String message;

    public StringError(String message)
    {
        this.message = message;
    }

    public String getMessage()
    {
        return message;
    }

    @Override
    public ErrorType getType()
    {
        // The type is LOGGER_MESSAGE for every string error, SimpleStringError from interceptors
        // included.
        return ErrorType.LOGGER_MESSAGE;
    }

    @Override
    public String getDisplayName()
    {
        return message;
    }

    @Override
    public String getSummary()
    {
        return message;
    }

    @Override
    public String getUniqueKeyString()
    {
        // A null message gives null for the key, the summary and the detail alike.
        return message;
    }

    @Override
    public String getEventDetail()
    {
        return message;
    }
}

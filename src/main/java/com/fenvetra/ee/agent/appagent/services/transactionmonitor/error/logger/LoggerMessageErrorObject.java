package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.AErrorObject;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.spi.ErrorType;
import com.fenvetra.ee.util.string.StringOperations;

/**
 * Error made from a message logged at error level. It counts under the ADD named by its error key
 * (for example "Log4J Error Messages"); the log context (logger name and message) is the event
 * text. The log id orders the messages of one request.
 */
public class LoggerMessageErrorObject extends AErrorObject
{
    /**
     * The same separator ALoggerInterceptor uses, so log contexts read alike.
     */
    public static final String CONTEXT_SEPARATOR = ALoggerInterceptor.CONTEXT_SEPARATOR;

    private final String loggerName;
    private final String message;
    private final String errorKey;
    private final int logId;

    public LoggerMessageErrorObject(String loggerName, String message, String errorKey, int logId)
    {
        this.loggerName = loggerName;
        this.message = message;
        this.errorKey = errorKey;
        this.logId = logId;
    }

    public String getLoggerName()
    {
        return loggerName;
    }

    public String getMessage()
    {
        return message;
    }

    public int getLogId()
    {
        return logId;
    }

    /**
     * The logger name and the message, e.g. "app.Foo : failed"; just the message without a logger
     * name.
     */
    public String getLogContext()
    {
        // A null or empty logger name gives the bare message, which may itself be null.
        if (StringOperations.isNotEmpty(loggerName))
        {
            return loggerName + CONTEXT_SEPARATOR + message;
        }
        return message;
    }

    @Override
    public ErrorType getType()
    {
        return ErrorType.LOGGER_MESSAGE;
    }

    @Override
    public String getDisplayName()
    {
        return errorKey;
    }

    @Override
    public String getUniqueKeyString()
    {
        // The key is only the error key, so all messages under one ADD share it; the logger name
        // and text go into the event.
        return errorKey;
    }

    @Override
    public String getSummaryForADD()
    {
        return errorKey;
    }

    @Override
    public String getSummary()
    {
        return getLogContext();
    }

    @Override
    public String getEventDetail()
    {
        return getLogContext();
    }

    @Override
    public boolean equals(Object o)
    {
        // Identity equality: two messages with the same text in one request stay two separate
        // errors.
        return this == o;
    }

    @Override
    public int hashCode()
    {
        // Kept consistent with the identity equals.
        return System.identityHashCode(this);
    }
}

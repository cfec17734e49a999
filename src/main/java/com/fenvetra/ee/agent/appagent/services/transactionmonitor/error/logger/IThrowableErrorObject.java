package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spi.IErrorObject;

/**
 * An error object made from a throwable; sensitive-data masking wraps these so that the exception
 * text as well as the messages are redacted.
 */
public interface IThrowableErrorObject extends IErrorObject
{
    /**
     * The exception the error was made from. It may be null, as AgentInternalThrowableErrorObject
     * allows.
     */
    Throwable getThrowable();

    /**
     * @return the text the throwable was logged with (logger name and message), or null
     */
    String getContext();
}

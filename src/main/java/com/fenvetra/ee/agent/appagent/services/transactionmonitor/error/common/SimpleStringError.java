package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common;

/**
 * A string error raised by an interceptor for a failure it detected itself (a failed async request,
 * a constraint violation); it marks the transaction as in error.
 */
public class SimpleStringError extends StringError
{
    public SimpleStringError(String message)
    {
        super(message);
        // Unlike a plain StringError, this marks the transaction as in error from construction.
        setIsTransactionError(true);
    }
}

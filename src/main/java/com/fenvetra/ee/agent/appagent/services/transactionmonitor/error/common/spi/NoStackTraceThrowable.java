package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.spi;

/**
 * Throwable that carries only a message: it fills in no stack trace, so it is cheap to create for
 * errors that did not come from a real exception.
 */
public class NoStackTraceThrowable extends Throwable
{
    private static final long serialVersionUID = 1L;

    public NoStackTraceThrowable(String message)
    {
        // Has no cause, with suppression and a writable stack trace both turned off.
        super(message, null, false, false);
    }

    @Override
    public synchronized Throwable fillInStackTrace()
    {
        // Returning this keeps the trace empty if fillInStackTrace is called again.
        return this;
    }
}

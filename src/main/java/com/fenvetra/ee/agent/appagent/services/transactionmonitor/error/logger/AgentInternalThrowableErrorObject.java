package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.StackTraceGenerator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.spi.AgentInternalError;

/**
 * An agent internal error reported together with the exception that caused it: the error's name
 * and message, with the exception's stack trace as the detail.
 */
public class AgentInternalThrowableErrorObject extends AgentInternalError implements IThrowableErrorObject
{
    private final Throwable throwable;

    public AgentInternalThrowableErrorObject(AgentInternalError error, Throwable throwable)
    {
        // Only the name and message are copied. The parent constructor resets the transaction and
        // application flags rather than taking them from the given error.
        super(error.getName(), error.getMessage());
        this.throwable = throwable;
    }

    @Override
    public Throwable getThrowable()
    {
        return throwable;
    }

    @Override
    public String getContext()
    {
        return getMessage();
    }

    @Override
    public String getEventSummary()
    {
        // For example, message "Load failed" with an IOException gives "Load failed :
        // java.io.IOException: ...".
        return throwable == null ? getSummary() : getSummary() + " : " + throwable;
    }

    @Override
    public String getEventDetail()
    {
        // Without a throwable, the detail falls back to the summary.
        return throwable == null ? getSummary() : StackTraceGenerator.getInstance().generateStackTrace(throwable);
    }
}

package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.StackTraceGenerator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.AErrorObject;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.spi.ErrorType;
import com.fenvetra.ee.util.reflect.ReflectionUtilityCommon;

/**
 * Error made from a thrown or logged exception. The error is keyed by the exception class and the
 * classes of its causes ("a.A:b.B"), so the same failure raised again counts under one ADD; the
 * message and the stack trace go into the event.
 */
public class ThrowableErrorObject extends AErrorObject implements IThrowableErrorObject
{
    /**
     * At most ten classes go into the key, so a long or looping cause chain still ends.
     */
    private static final int MAX_CAUSE_DEPTH = 10;

    protected final Throwable throwable;
    protected final String context;
    /**
     * Built on the first call and cached. Concurrent first calls each build the same string.
     */
    private String uniqueKey;

    public ThrowableErrorObject(Throwable t, String context)
    {
        // t must not be null: the display name, summary and key all read it.
        this.throwable = t;
        this.context = context;
    }

    @Override
    public Throwable getThrowable()
    {
        return throwable;
    }

    @Override
    public String getContext()
    {
        return context;
    }

    @Override
    public ErrorType getType()
    {
        return ErrorType.THROWABLE;
    }

    protected String getClassName(Throwable t)
    {
        return ReflectionUtilityCommon.getName(t.getClass());
    }

    @Override
    public String getDisplayName()
    {
        return getClassName(throwable);
    }

    @Override
    public String getUniqueKeyString()
    {
        if (uniqueKey == null)
        {
            StringBuilder sb = new StringBuilder();
            Throwable t = throwable;
            int depth = 0;
            // Example: an a.A caused by b.B caused by c.C gives "a.A:b.B:c.C"; causes past the
            // tenth are left out of the key.
            while (t != null && depth < MAX_CAUSE_DEPTH)
            {
                if (depth > 0)
                {
                    sb.append(':');
                }
                sb.append(getClassName(t));
                Throwable cause = t.getCause();
                // A throwable that is its own cause stops the walk here; longer cycles are stopped
                // by the depth limit.
                t = cause == t ? null : cause;
                depth++;
            }
            uniqueKey = sb.toString();
        }
        return uniqueKey;
    }

    @Override
    public String getSummary()
    {
        String message = throwable.getMessage();
        StringBuilder sb = new StringBuilder(getClassName(throwable));
        if (message != null)
        {
            sb.append(": ").append(message);
        }
        Throwable cause = throwable.getCause();
        // Only the direct cause is named, e.g. "a.A: failed Caused by: b.B: refused"; a self-cause
        // is skipped.
        if (cause != null && cause != throwable)
        {
            sb.append(" Caused by: ").append(getClassName(cause));
            if (cause.getMessage() != null)
            {
                sb.append(": ").append(cause.getMessage());
            }
        }
        return sb.toString();
    }

    @Override
    public String getSummaryForADD()
    {
        // The ADD summary is the cause-chain key, so every error under one key shows the same
        // summary.
        return getUniqueKeyString();
    }

    @Override
    public String getEventSummary()
    {
        // A null or empty context leaves only the summary.
        if (context != null && context.length() > 0)
        {
            return context + " " + getSummary();
        }
        return getSummary();
    }

    @Override
    public String getEventDetail()
    {
        return StackTraceGenerator.getInstance().generateStackTrace(throwable);
    }
}

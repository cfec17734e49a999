package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger;

/**
 * Error made from a native agent's exception: keyed by the native class names, and counted as many
 * times as the agent saw it.
 */
public class PHPThrowableErrorObject extends ThrowableErrorObject
{
    private final int count;

    public PHPThrowableErrorObject(PHPThrowable throwable, String context, int count)
    {
        super(throwable, context);
        this.count = count;
    }

    @Override
    protected String getClassName(Throwable t)
    {
        // Only a PHPThrowable carries a native name; any other throwable in the chain falls back
        // to its Java class name.
        if (t instanceof PHPThrowable)
        {
            return ((PHPThrowable) t).getClassName();
        }
        return super.getClassName(t);
    }

    @Override
    public int getCount()
    {
        // A count of zero or less still counts the error once.
        return count > 0 ? count : 1;
    }
}

package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

/**
 * Base of the payloads built from an intercepted request. It keeps the pooling state: handed out
 * (in use), waiting in the pool, and whether it is released with the enclosing transaction.
 * Subclasses that hold request state override {@link #reset()} and call it from there.
 */
public abstract class AMatchPointPayload implements IMatchPointPayload
{
    /**
     * A new payload has both inUse and inPool false. After acquire or release exactly one of them
     * is true.
     */
    private boolean inUse;
    private boolean inPool;
    private boolean releaseOnEnclosingTransactionEnd;

    @Override
    public void reset()
    {
        releaseOnEnclosingTransactionEnd = false;
    }

    @Override
    public boolean shouldReleaseOnEnclosingTransactionEnd()
    {
        return releaseOnEnclosingTransactionEnd;
    }

    @Override
    public void setReleaseOnEnclosingTransactionEnd(boolean shouldRelease)
    {
        this.releaseOnEnclosingTransactionEnd = shouldRelease;
    }

    @Override
    public boolean isInUse()
    {
        return inUse;
    }

    @Override
    public boolean isInPool()
    {
        return inPool;
    }

    @Override
    public void acquire()
    {
        // Acquire does not reset; request state is cleared on release instead.
        inUse = true;
        inPool = false;
    }

    @Override
    public void release()
    {
        // Reset runs before the flags change, so a subclass's reset clears its request state
        // before the payload counts as pooled.
        reset();
        inUse = false;
        inPool = true;
    }
}

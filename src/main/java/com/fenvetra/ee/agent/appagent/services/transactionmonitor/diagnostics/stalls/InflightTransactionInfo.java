package com.fenvetra.ee.agent.appagent.services.transactionmonitor.diagnostics.stalls;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentRequestContext;

/**
 * A transaction being watched while it runs: the thread running it, when it started, its request
 * context, how long it was paused (time that does not count), and whether its stall has been
 * reported.
 */
public class InflightTransactionInfo
{
    private final Thread thread;
    private final long startTimeStamp;
    private final ICurrentRequestContext requestContext;
    private volatile long pauseTime;
    /**
     * -1 means not paused; otherwise this is when the current pause began.
     */
    private volatile long pausedAt = -1L;
    private volatile boolean stallRSDSent;
    private volatile boolean slowReported;

    public InflightTransactionInfo(Thread thread, long startTimeStamp, ICurrentRequestContext requestContext)
    {
        this.thread = thread;
        this.startTimeStamp = startTimeStamp;
        this.requestContext = requestContext;
    }

    public Thread getThread()
    {
        return thread;
    }

    public long getStartTimeStamp()
    {
        return startTimeStamp;
    }

    public ICurrentRequestContext getRequestContext()
    {
        return requestContext;
    }

    /**
     * Only finished pauses are counted here; a pause still running is left out, unlike in
     * getElapsed.
     */
    public long getPauseTime()
    {
        return pauseTime;
    }

    public synchronized void pause(long now)
    {
        // A second pause while paused keeps the first start, so the pause is not shortened.
        if (pausedAt < 0)
        {
            pausedAt = now;
        }
    }

    public synchronized void resume(long now)
    {
        if (pausedAt >= 0)
        {
            // A clock that went back never makes the pause negative. A resume without a pause does
            // nothing.
            pauseTime += Math.max(0L, now - pausedAt);
            pausedAt = -1L;
        }
    }

    /**
     * Milliseconds the transaction has run, paused time not counted.
     */
    public synchronized long getElapsed(long now)
    {
        // This holds the lock so pauseTime and pausedAt are read together. E.g. start 1000, 200 ms
        // of finished pauses, paused since 1800, now 2000: 2000 - 1000 - 200 - 200 = 600.
        long paused = pauseTime;
        if (pausedAt >= 0)
        {
            paused += Math.max(0L, now - pausedAt);
        }
        return now - startTimeStamp - paused;
    }

    public boolean stallRSDSent()
    {
        return stallRSDSent;
    }

    public void setStallRSDSent(boolean stallRSDSent)
    {
        this.stallRSDSent = stallRSDSent;
    }

    boolean isSlowReported()
    {
        return slowReported;
    }

    void setSlowReported(boolean slowReported)
    {
        this.slowReported = slowReported;
    }
}

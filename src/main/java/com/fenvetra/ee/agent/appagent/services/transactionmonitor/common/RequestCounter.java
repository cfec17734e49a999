package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.kernel.AgentDelegateFactory;
import com.fenvetra.ee.agent.appagent.kernel.nonboot.spi.IAgentDelegate;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Limits how many requests of one kind (error, slow, stall, abandoned, diagnostic) start a snapshot
 * per minute: at most MAX_PER_MINUTE_TOTAL in all and MAX_PER_MINUTE_PER_ID per BT. The counts
 * start again each minute (resetCounter). One counter per kind, created by the agent delegate (the
 * proxy uses a resettable subclass).
 */
public class RequestCounter
{
    public enum Type
    {
        ERROR,
        SLOW,
        STALL,
        ABANDONED,
        DIAGNOSTIC
    }

    /**
     * Example: four BTs each at the per-BT limit of 5 use up all 20, so a fifth BT starts nothing
     * that minute.
     */
    public static final int MAX_PER_MINUTE_TOTAL = 20;
    public static final int MAX_PER_MINUTE_PER_ID = 5;

    private static volatile RequestCounter errorCounter;
    private static volatile RequestCounter slowCounter;
    private static volatile RequestCounter stallCounter;
    private static volatile RequestCounter abandonedCounter;
    private static volatile RequestCounter diagnosticCounter;

    private final Type type;
    protected final AtomicInteger total = new AtomicInteger();
    protected final RequestCountHolder rch = new RequestCountHolder();
    /**
     * Minutes since the epoch. A change in this value starts the counts again.
     */
    private volatile long currentMinute = currentMinute();

    public RequestCounter(Type type)
    {
        this.type = type;
    }

    public Type getType()
    {
        return type;
    }

    private static long currentMinute()
    {
        // Example: 125000 ms gives minute 2 (integer division by 60000).
        return System.currentTimeMillis() / 60000L;
    }

    private static RequestCounter create(Type type)
    {
        IAgentDelegate delegate = AgentDelegateFactory.getAgentDelegate();
        // A missing delegate, or a delegate that returns null, yields the plain counter.
        RequestCounter counter = delegate == null ? null : delegate.createRequestCounter(type);
        return counter != null ? counter : new RequestCounter(type);
    }

    /**
     * The getters synchronize on the class, so each kind gets one counter even when several
     * threads ask first at the same time.
     */
    public static synchronized RequestCounter getErrorRequestCounter()
    {
        if (errorCounter == null)
        {
            errorCounter = create(Type.ERROR);
        }
        return errorCounter;
    }

    public static synchronized RequestCounter getSlowRequestCounter()
    {
        if (slowCounter == null)
        {
            slowCounter = create(Type.SLOW);
        }
        return slowCounter;
    }

    public static synchronized RequestCounter getStallRequestCounter()
    {
        if (stallCounter == null)
        {
            stallCounter = create(Type.STALL);
        }
        return stallCounter;
    }

    public static synchronized RequestCounter getAbandonedRequestCounter()
    {
        if (abandonedCounter == null)
        {
            abandonedCounter = create(Type.ABANDONED);
        }
        return abandonedCounter;
    }

    public static synchronized RequestCounter getDiagnosticRequestCounter()
    {
        if (diagnosticCounter == null)
        {
            diagnosticCounter = create(Type.DIAGNOSTIC);
        }
        return diagnosticCounter;
    }

    private void resetIfNewMinute()
    {
        long minute = currentMinute();
        // The unlocked read skips locking within a minute. The second check under the lock stops
        // two threads from both resetting when the minute turns.
        if (minute != currentMinute)
        {
            synchronized (this)
            {
                if (minute != currentMinute)
                {
                    currentMinute = minute;
                    resetCounter();
                }
            }
        }
    }

    /** Starts the counts again. */
    protected void resetCounter()
    {
        // resetIfNewMinute calls this with the instance lock held. canStartThenIncrement takes the
        // same lock, so it never sees a half-done reset.
        total.set(0);
        rch.clear();
    }

    public boolean isGlobalLimitReached()
    {
        resetIfNewMinute();
        // Only checks and counts nothing, so a later canStartThenIncrement may still refuse.
        return total.get() >= MAX_PER_MINUTE_TOTAL;
    }

    public boolean isLimitReachedForId(long id)
    {
        resetIfNewMinute();
        // Creates the BT's counter at zero when it is missing.
        return rch.getIDCounter(id).get() >= MAX_PER_MINUTE_PER_ID;
    }

    /**
     * Counts a request of the BT if neither limit is reached; false when it is not counted.
     */
    public synchronized boolean canStartThenIncrement(long id)
    {
        // The lock makes the check and both increments one step. Without it, two threads could
        // each see 19 and take the total to 21.
        resetIfNewMinute();
        AtomicInteger idCounter = rch.getIDCounter(id);
        if (total.get() >= MAX_PER_MINUTE_TOTAL || idCounter.get() >= MAX_PER_MINUTE_PER_ID)
        {
            return false;
        }
        total.incrementAndGet();
        idCounter.incrementAndGet();
        return true;
    }

    public String getCurrentStatus(long id)
    {
        // Reads without the lock, so the two numbers may come from different moments. It also
        // creates a zero counter for an unseen id.
        return type + " requests counted this minute: " + total.get() + " in all, " + rch.getIDCounter(id).get() + " for " + id;
    }

    /**
     * The per-id counts.
     */
    protected static class RequestCountHolder
    {
        private final ConcurrentHashMap<Long, AtomicInteger> counters = new ConcurrentHashMap<Long, AtomicInteger>();

        public AtomicInteger getIDCounter(long id)
        {
            AtomicInteger counter = counters.get(id);
            if (counter == null)
            {
                AtomicInteger created = new AtomicInteger();
                // putIfAbsent keeps one counter per id when threads race. The thread that loses
                // uses the winner's counter.
                counter = counters.putIfAbsent(id, created);
                if (counter == null)
                {
                    counter = created;
                }
            }
            return counter;
        }

        void clear()
        {
            // Drops every per-id count, and ids get fresh counters on their next use.
            counters.clear();
        }
    }
}

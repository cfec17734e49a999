package com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.util.javaspecific.atomic.AgentAtomicIntegerImpl;
import com.fenvetra.ee.util.spi.IAgentAtomicInteger;
import com.fenvetra.ee.util.string.StringOperations;

/**
 * When an asynchronous transaction began (on this node, and corrected by the controller time skew)
 * and how many asynchronous operations it handed off are still outstanding; it travels with the
 * correlation to every segment the transaction spawns.
 */
public class AsyncTimestamp
{
    private final long beginOnNodeTimestamp;
    private final long skewAdjustedBeginTimestamp;
    private final IConfigurationChannel configChannel;
    private final IAgentAtomicInteger operations = new AgentAtomicIntegerImpl(0);

    public AsyncTimestamp(long beginOnNodeTimestamp, String skewAdjustedBeginTimestamp, IConfigurationChannel configChannel)
    {
        this.beginOnNodeTimestamp = beginOnNodeTimestamp;
        // the transaction keeps its skew adjusted begin as text; without one the node time is used
        long adjusted = StringOperations.safeParseLong(skewAdjustedBeginTimestamp);
        // A parsed value of zero or less falls back to the node begin.
        this.skewAdjustedBeginTimestamp = adjusted > 0 ? adjusted : beginOnNodeTimestamp;
        this.configChannel = configChannel;
    }

    public long getBeginOnNodeTimestamp()
    {
        return beginOnNodeTimestamp;
    }

    public long getSkewAdjustedBeginTimestamp()
    {
        return skewAdjustedBeginTimestamp;
    }

    /**
     * Each operation added here is meant to be matched by one endOperation call.
     */
    public void addOperations(int count)
    {
        operations.addAndGet(count);
    }

    /**
     * Ends one operation; returns the number still outstanding (never below zero).
     */
    public int endOperation()
    {
        // This decrements by compare-and-set and never goes below zero. Every call after zero
        // returns 0, so several callers can see 0.
        while (true)
        {
            int current = operations.get();
            if (current <= 0)
            {
                return 0;
            }
            if (operations.compareAndSet(current, current - 1))
            {
                return current - 1;
            }
        }
    }

    public int getOperations()
    {
        return operations.get();
    }

    /**
     * Milliseconds from the (skew adjusted) begin to now.
     */
    public long getElapsedMillis(long nowOnNode)
    {
        long now = nowOnNode;
        // With a skew handler, now is moved to controller time and measured from the adjusted
        // begin. Without one, both ends stay on node time, so the two clocks are never mixed.
        if (configChannel != null && configChannel.getSkewHandler() != null)
        {
            now = configChannel.getSkewHandler().adjustWithSkew(nowOnNode);
            // A negative difference is clamped: a begin of 1000 with now at 990 gives 0.
            return Math.max(0L, now - skewAdjustedBeginTimestamp);
        }
        return Math.max(0L, now - beginOnNodeTimestamp);
    }
}

package com.fenvetra.ee.agent.appagent.services.snapshot.policy;

import com.fenvetra.ee.util.javaspecific.atomic.AgentAtomicIntegerImpl;
import com.fenvetra.ee.util.spi.IAgentAtomicInteger;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Totals of snapshot segment processing since the last read: segments trimmed and seen, and the
 * time spent trimming and consolidating call graphs.
 */
@Singleton
public class SnapshotMetricHolder
{
    private final IAgentAtomicInteger trimmedSegments = new AgentAtomicIntegerImpl(0);
    private final IAgentAtomicInteger totalSegments = new AgentAtomicIntegerImpl(0);
    private final IAgentAtomicInteger trimmingTimeNanos = new AgentAtomicIntegerImpl(0);

    @Inject
    public SnapshotMetricHolder()
    {
    }

    /**
     * The two totals are separate counters, so a read that falls between the adds can see one
     * without the other.
     */
    public void reportTrimmingStats(int nTrimmed, int nTotal)
    {
        trimmedSegments.addAndGet(nTrimmed);
        totalSegments.addAndGet(nTotal);
    }

    /**
     * An int of nanoseconds holds about 2.1 seconds (2,147,483,647 ns) of trimming time summed
     * between reads.
     */
    public void reportTrimmingTime(int timeNanos)
    {
        trimmingTimeNanos.addAndGet(timeNanos);
    }

    /**
     * Each getter zeroes only its own total, so each value covers the time since that counter's
     * previous read.
     */
    public int getAndResetTrimmedSegments()
    {
        return trimmedSegments.getAndSet(0);
    }

    public int getAndResetTotalSegments()
    {
        return totalSegments.getAndSet(0);
    }

    public int getAndResetTrimmingTimeNanos()
    {
        return trimmingTimeNanos.getAndSet(0);
    }
}

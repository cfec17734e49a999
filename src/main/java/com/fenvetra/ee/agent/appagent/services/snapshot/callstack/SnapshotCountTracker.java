package com.fenvetra.ee.agent.appagent.services.snapshot.callstack;

import com.fenvetra.ee.agent.appagent.services.snapshot.TransactionSnapshotService;
import com.fenvetra.ee.agent.appagent.services.snapshot.nonboot.spi.ITransactionSnapshotService;
import com.fenvetra.ee.agent.appagent.services.snapshot.rsd.RequestSegmentDataReporter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.commonservices.eventgeneration.IEventGenerationService;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.javaspecific.atomic.AgentAtomicBooleanImpl;
import com.fenvetra.ee.util.javaspecific.atomic.AgentAtomicIntegerImpl;
import com.fenvetra.ee.util.javaspecific.threads.IAgentRunnable;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.IAgentAtomicBoolean;
import com.fenvetra.ee.util.spi.IAgentAtomicInteger;
import com.fenvetra.ee.util.spi.IAgentScheduledExecutorService;
import com.fenvetra.ee.util.spi.IAgentScheduledFuture;

/**
 * Counts snapshots per minute by kind and the snapshots running now. An originating snapshot may
 * start while fewer than the per-minute maximum started this minute; a continuing one while fewer
 * than the continuing concurrency and per-minute maxima; a forced one while fewer than the forced
 * per-minute maximum. Nothing starts while the reporter's queue is full or the capacity is
 * reached. The minute counters are cleared every minute once started.
 */
public class SnapshotCountTracker implements ISnapshotCountTracker
{
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.snapshot.SnapshotCountTracker");

    protected final IAgentScheduledExecutorService snapTimerTaskExecutorService;
    protected final RequestSegmentDataReporter rsdReporter;
    protected final ITransactionSnapshotService snapshotService;
    protected final IEventGenerationService eventGenerationService;

    /**
     * The per-minute counters are cleared by onMinuteEnd. nTotalSnapshotsNow counts running
     * snapshots of every kind and is cleared only by reset().
     */
    protected final IAgentAtomicInteger nOrigSnapshotsStartedThisMin = new AgentAtomicIntegerImpl(0);
    protected final IAgentAtomicInteger nContinuingSnapshotsStartedThisMin = new AgentAtomicIntegerImpl(0);
    protected final IAgentAtomicInteger nForcedSnapshotsStartedThisMin = new AgentAtomicIntegerImpl(0);
    protected final IAgentAtomicInteger nTotalSnapshotsNow = new AgentAtomicIntegerImpl(0);
    protected final IAgentAtomicBoolean snapLimitHitThisMin = new AgentAtomicBooleanImpl(false);
    private volatile boolean capacityReached;
    private volatile IAgentScheduledFuture<?> minuteTask;

    public SnapshotCountTracker(IAgentScheduledExecutorService snapTimerTaskExecutorService,
                                RequestSegmentDataReporter reporter,
                                ITransactionSnapshotService snapshotService,
                                IEventGenerationService eventGenerationService)
    {
        this.snapTimerTaskExecutorService = snapTimerTaskExecutorService;
        this.rsdReporter = reporter;
        this.snapshotService = snapshotService;
        this.eventGenerationService = eventGenerationService;
    }

    @Override
    public void start()
    {
        // Without an executor the minute counters are never cleared by a timer. A second start()
        // does nothing, so only one minute task ever runs.
        if (snapTimerTaskExecutorService == null || minuteTask != null)
        {
            return;
        }
        // The first clearing comes 60 s after start() and then every 60 s. The minutes therefore
        // follow the start time, not the clock.
        minuteTask = snapTimerTaskExecutorService.scheduleAtFixedRate(new IAgentRunnable()
        {
            @Override
            public void run()
            {
                onMinuteEnd();
            }
        }, 60, 60, AgentTimeUnit.SECONDS);
    }

    void stop()
    {
        // The field is read once into a local, so a concurrent stop() cannot cancel a null task.
        // cancel(false) lets a running onMinuteEnd finish.
        IAgentScheduledFuture<?> task = minuteTask;
        if (task != null)
        {
            task.cancel(false);
            minuteTask = null;
        }
    }

    /**
     * Clears the minute counters; logs once when a limit held snapshots back during the minute.
     */
    protected void onMinuteEnd()
    {
        // compareAndSet logs once and re-arms the flag for the next minute. The counters are
        // cleared after logging, so the message shows the full minute's counts.
        if (snapLimitHitThisMin.compareAndSet(true, false))
        {
            logger.info("Snapshot limit reached in the last minute: " + this);
        }
        nOrigSnapshotsStartedThisMin.set(0);
        nContinuingSnapshotsStartedThisMin.set(0);
        nForcedSnapshotsStartedThisMin.set(0);
    }

    protected boolean isQueueLimitReached()
    {
        // Without a reporter, the queue never counts as full.
        return rsdReporter != null && rsdReporter.isQueueLimitReached();
    }

    @Override
    public boolean isWithinLimits(ICurrentTransactionContext currentTxContext)
    {
        // Capacity is checked before the per-kind checks, so it refuses forced snapshots too.
        if (capacityReached)
        {
            snapLimitHitThisMin.compareAndSet(false, true);
            return false;
        }
        // A context that is not continuing counts as originating. mustTakeSnapshot marks the
        // snapshot as forced.
        return isWithinLimits(!currentTxContext.isContinuingTransaction(), currentTxContext.mustTakeSnapshot(), currentTxContext);
    }

    @Override
    public boolean isWithinLimits(boolean requestExitCall, boolean isSnapRequestedViaAPI,
                                  ICurrentTransactionContext currentTxContext)
    {
        if (isSnapRequestedViaAPI)
        {
            // Forced snapshots are refused only by the capacity flag or this per-minute maximum. A
            // forced refusal does not set the limit flag.
            return nForcedSnapshotsStartedThisMin.get() < snapshotService.getMaxForcedSnapshotsPerMinute();
        }
        boolean result;
        if (requestExitCall)
        {
            // Originating snapshots are limited per minute only, not by how many are running.
            result = !isQueueLimitReached()
                    && nOrigSnapshotsStartedThisMin.get() < TransactionSnapshotService.getMaxSnapshotsPerMinute().get();
        }
        else
        {
            // The concurrency check counts running snapshots of every kind. With a maximum of 5
            // and 5 originating snapshots running, continuing snapshots are refused.
            result = !isQueueLimitReached()
                    && nTotalSnapshotsNow.get() < snapshotService.getMaxContinuingConcurrentSnapshots()
                    && nContinuingSnapshotsStartedThisMin.get() < snapshotService.getMaxContinuingSnapshotsPerMinute();
        }
        if (!result)
        {
            // The flag is set only on refusal, and compareAndSet leaves an already set flag alone.
            snapLimitHitThisMin.compareAndSet(false, true);
        }
        return result;
    }

    @Override
    public void markSnapshotStarted(ICurrentTransactionContext currentTxContext)
    {
        // The kinds are tested in the same precedence as isWithinLimits. A forced continuing
        // snapshot counts only as forced.
        nTotalSnapshotsNow.incrementAndGet();
        if (currentTxContext.mustTakeSnapshot())
        {
            nForcedSnapshotsStartedThisMin.incrementAndGet();
        }
        else if (currentTxContext.isContinuingTransaction())
        {
            nContinuingSnapshotsStartedThisMin.incrementAndGet();
        }
        else
        {
            nOrigSnapshotsStartedThisMin.incrementAndGet();
        }
    }

    @Override
    public void markSnapshotEnded(ICurrentTransactionContext currentTxContext)
    {
        markSnapshotEnded(!currentTxContext.isContinuingTransaction());
    }

    @Override
    public void markSnapshotEnded(boolean isOriginating)
    {
        // never below zero, also when a snapshot ends that was started before a reset
        while (true)
        {
            // With a count of 0, for example after reset(), the count stays 0. Otherwise the retry
            // loop makes concurrent decrements each take exactly one.
            int current = nTotalSnapshotsNow.get();
            if (current <= 0 || nTotalSnapshotsNow.compareAndSet(current, current - 1))
            {
                return;
            }
        }
    }

    @Override
    public int getInFlightSnapshotCount()
    {
        return nTotalSnapshotsNow.get();
    }

    @Override
    public void setIsCapacityReached(boolean hasReached)
    {
        this.capacityReached = hasReached;
    }

    @Override
    public void reset()
    {
        // The in-flight count is cleared as well. Snapshots that end afterwards cannot push it
        // below zero.
        nOrigSnapshotsStartedThisMin.set(0);
        nContinuingSnapshotsStartedThisMin.set(0);
        nForcedSnapshotsStartedThisMin.set(0);
        nTotalSnapshotsNow.set(0);
        snapLimitHitThisMin.set(false);
    }

    @Override
    public boolean canTakeSample()
    {
        // Both counting styles always sample.
        return true;
    }

    @Override
    public ISnapshotCountTracker switchStyle()
    {
        // Counts are not carried over to the new tracker, and its minute task only runs after
        // start().
        stop();
        return new Pre3Dot6SnapshotCountTracker(snapTimerTaskExecutorService, rsdReporter, snapshotService, eventGenerationService);
    }

    @Override
    public String toString()
    {
        // The counters are read one by one, so the values may come from slightly different
        // moments.
        return getClass().getSimpleName() + "[originating/min=" + nOrigSnapshotsStartedThisMin.get()
                + ", continuing/min=" + nContinuingSnapshotsStartedThisMin.get()
                + ", forced/min=" + nForcedSnapshotsStartedThisMin.get()
                + ", in flight=" + nTotalSnapshotsNow.get() + "]";
    }
}

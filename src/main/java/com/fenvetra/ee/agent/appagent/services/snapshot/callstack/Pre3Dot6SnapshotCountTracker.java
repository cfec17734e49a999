package com.fenvetra.ee.agent.appagent.services.snapshot.callstack;

import com.fenvetra.ee.agent.appagent.services.snapshot.TransactionSnapshotService;
import com.fenvetra.ee.agent.appagent.services.snapshot.nonboot.spi.ITransactionSnapshotService;
import com.fenvetra.ee.agent.appagent.services.snapshot.rsd.RequestSegmentDataReporter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.commonservices.eventgeneration.IEventGenerationService;
import com.fenvetra.ee.util.spi.IAgentScheduledExecutorService;

/**
 * The older counting style: continuing snapshots are not limited on their own but share the
 * per-minute limit of originating snapshots.
 */
public class Pre3Dot6SnapshotCountTracker extends SnapshotCountTracker
{
    public Pre3Dot6SnapshotCountTracker(IAgentScheduledExecutorService snapTimerTaskExecutorService,
                                        RequestSegmentDataReporter reporter,
                                        ITransactionSnapshotService snapshotService,
                                        IEventGenerationService eventGenerationService)
    {
        super(snapTimerTaskExecutorService, reporter, snapshotService, eventGenerationService);
    }

    @Override
    public boolean isWithinLimits(boolean requestExitCall, boolean isSnapRequestedViaAPI,
                                  ICurrentTransactionContext currentTxContext)
    {
        // A forced snapshot is checked only against the forced per-minute maximum. The queue limit
        // is not consulted, and a refusal does not set the limit flag.
        if (isSnapRequestedViaAPI)
        {
            return nForcedSnapshotsStartedThisMin.get() < snapshotService.getMaxForcedSnapshotsPerMinute();
        }
        // Originating and continuing snapshots share one budget. For example, 6 originating plus 4
        // continuing against a maximum of 10 refuses the next snapshot. There is no concurrency
        // check here.
        boolean result = !isQueueLimitReached()
                && nOrigSnapshotsStartedThisMin.get() + nContinuingSnapshotsStartedThisMin.get()
                   < TransactionSnapshotService.getMaxSnapshotsPerMinute().get();
        if (!result)
        {
            snapLimitHitThisMin.compareAndSet(false, true);
        }
        return result;
    }

    @Override
    public ISnapshotCountTracker switchStyle()
    {
        // The returned tracker starts with zero counters and no minute task. Its counters are
        // cleared only after the caller calls start() on it.
        stop();
        return new SnapshotCountTracker(snapTimerTaskExecutorService, rsdReporter, snapshotService, eventGenerationService);
    }
}

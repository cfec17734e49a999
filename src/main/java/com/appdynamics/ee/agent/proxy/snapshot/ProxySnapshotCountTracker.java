/*
 * Decides whether a proxied request segment may start a snapshot. It checks per-minute and
 * concurrent counters kept by the base SnapshotCountTracker against limits from the snapshot
 * service and the request-segment-data queue. There are three paths: API-forced snapshots,
 * snapshots on segments where requestExitCall is true, and all other (continuing) snapshots.
 * Sampling is turned off entirely.
 */
package com.appdynamics.ee.agent.proxy.snapshot;

import com.fenvetra.ee.agent.appagent.services.snapshot.TransactionSnapshotService;
import com.fenvetra.ee.agent.appagent.services.snapshot.callstack.SnapshotCountTracker;
import com.fenvetra.ee.agent.appagent.services.snapshot.nonboot.spi.ITransactionSnapshotService;
import com.fenvetra.ee.agent.appagent.services.snapshot.rsd.RequestSegmentDataReporter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.commonservices.eventgeneration.IEventGenerationService;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.spi.IAgentScheduledExecutorService;

/**
 * Used to count snapshots
 */
public final class ProxySnapshotCountTracker extends SnapshotCountTracker {
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.proxy.ProxySnapshotCountTracker");

    public ProxySnapshotCountTracker(IAgentScheduledExecutorService snapTimerTaskExecutorService,
                                     RequestSegmentDataReporter reporter,
                                     ITransactionSnapshotService snapshotService,
                                     IEventGenerationService eventGenerationService){
        super(snapTimerTaskExecutorService, reporter,snapshotService, eventGenerationService);
    }

    /**
     * @return true if the snapshot limits for the current minute and the request segment data
     * queue limit have not been reached, false otherwise
     * */
    @Override
    public boolean isWithinLimits(boolean requestExitCall,
                                  boolean isSnapRequestedViaAPI,
                                  ICurrentTransactionContext currentTxContext) {
        // Forced snapshots are checked only against their own per-minute cap. They ignore the
        // queue limit and never set the limit-hit flag.
        if (isSnapRequestedViaAPI) {
            return nForcedSnapshotsStartedThisMin.get() < snapshotService.getMaxForcedSnapshotsPerMinute();
        } else {
            boolean result;
            if (requestExitCall) {
                // With a full queue this is false whatever the counts are. With a free queue, a
                // count of 5 against a static maximum of 5 also gives false.
                result = (!rsdReporter.isQueueLimitReached()) && nOrigSnapshotsStartedThisMin.get() < TransactionSnapshotService.getMaxSnapshotsPerMinute().get();
            } else {
                // A continuing snapshot needs all three: a queue with room, fewer snapshots
                // running now than this cap, and fewer continuing snapshots this minute than their
                // own per-minute cap.
                int maxContSnaps = this.snapshotService.getMaxContinuingConcurrentSnapshots();
                result = (!rsdReporter.isQueueLimitReached()) &&
                        (nTotalSnapshotsNow.get() < maxContSnaps)
                        && (nContinuingSnapshotsStartedThisMin.get() < snapshotService.getMaxContinuingSnapshotsPerMinute());
                if (!result && logger.isDebugEnabled()) {
                    logger.debug("Not allowing a continuing snap to start: " +
                            "rsdQueueAtLimit: " + rsdReporter.isQueueLimitReached() +
                            " nTotalSnapshotsNow < maxConcurrentSnapshots : " + nTotalSnapshotsNow.get() +
                            " < " + maxContSnaps + " ?" + ", requestId: " + currentTxContext.getRequestGuidOrNull()
                            + ", callchain: " + currentTxContext.getCallerComponentList());
                }
            }
            // Only the two non-API paths reach here; a refusal records that some limit was hit
            // during the current minute.
            if (!result) {
                // no snapshot will be taken for this request segment, some limit was hit this minute
                snapLimitHitThisMin.compareAndSet(false, true);
            }
            return result;
        }
    }

    @Override
    public boolean canTakeSample() {
        // Always false, so this tracker never permits a sampled snapshot.
        return false;
    }
}

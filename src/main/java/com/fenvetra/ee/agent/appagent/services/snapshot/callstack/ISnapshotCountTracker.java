package com.fenvetra.ee.agent.appagent.services.snapshot.callstack;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;

/**
 * Keeps the number of snapshots within the node's limits: how many may run at once and how many
 * may start per minute, separately for originating, continuing and forced (API) snapshots.
 */
public interface ISnapshotCountTracker
{
    void start();

    boolean isWithinLimits(ICurrentTransactionContext currentTxContext);

    /**
     * The SnapshotCountTracker implementations read requestExitCall as "originating" and
     * isSnapRequestedViaAPI as "forced".
     */
    boolean isWithinLimits(boolean requestExitCall, boolean isSnapRequestedViaAPI, ICurrentTransactionContext currentTxContext);

    void markSnapshotStarted(ICurrentTransactionContext currentTxContext);

    void markSnapshotEnded(ICurrentTransactionContext currentTxContext);

    void markSnapshotEnded(boolean isOriginating);

    int getInFlightSnapshotCount();

    /**
     * While the capacity is reached, the context-based isWithinLimits refuses every snapshot.
     */
    void setIsCapacityReached(boolean hasReached);

    void reset();

    /**
     * @return whether this agent takes call stack samples itself
     */
    boolean canTakeSample();

    /**
     * A tracker of the other counting style with the same collaborators; this one stops.
     */
    ISnapshotCountTracker switchStyle();
}

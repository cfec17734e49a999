package com.fenvetra.ee.agent.appagent.services.snapshot.policy;

import com.fenvetra.ee.agent.appagent.services.snapshot.Snapshot;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.util.javaspecific.atomic.AgentAtomicIntegerImpl;

import java.util.List;

/**
 * Drops child segments whose time taken is under a threshold unless they carry errors, end
 * markers, non-hand-off exit calls or user data, then reports how many were dropped before
 * consolidating the call graph.
 */
public class SnapshotTrimmerAndFixer extends SnapshotCallGraphConsolidator
{

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.snapshot.SnapshotTrimmerAndFixer");

    private final int minimumSnapshotTime;

    private final AgentAtomicIntegerImpl trimCount;

    public SnapshotTrimmerAndFixer(SnapshotMetricHolder metricHolder, int timeLimit)
    {
        super(metricHolder);
        this.minimumSnapshotTime = timeLimit;
        this.trimCount = new AgentAtomicIntegerImpl(0);
    }

    @Override
    public Snapshot preProcess(Snapshot snapshot, boolean isRoot)
    {
        logger.traceParams("Evaluating segment [{}] for BTid={}, latency={}, isRoot={}", new Object[]{snapshot.getSnapshotSequenceCounter(),
                           snapshot.getTransactionId(), snapshot.getTimeTaken(), isRoot});
        long t1 = currentTimeNanos();
        try
        {
            // The root is always kept, even when it is short, so the graph stays anchored; a short
            // segment is kept anyway when mustNotTrim says so.
            if (!isRoot &&
                snapshot.getTimeTaken() < minimumSnapshotTime &&
                !mustNotTrim(snapshot))
            {
                // don't return this segment, its too short to keep
                logger.traceParams("Trimming segment [{}]", new Object[]{snapshot.getSnapshotSequenceCounter()});
                // The counter only grows here and is read in processAll to report totals, so it
                // counts every trim this instance has made, not per call.
                trimCount.incrementAndGet();
                return null;
            }
        }
        finally
        {
            // Runs in finally so processing time is recorded on both the trim and keep paths, and
            // also if a getter throws.
            long t2 = currentTimeNanos();
            recordProcessingTime(t2-t1);
        }

        logger.traceParams("Keeping segment [{}]", new Object[]{snapshot.getSnapshotSequenceCounter()});
        return snapshot;
    }


    /**
     * This method determines if this snapshot must be kept.
     * This method will return true if the snapshot has error, is end snapshot, if there are exit-calls that are not
     * async hand-offs, or if user data was reported for the current segment.
     */
    private boolean mustNotTrim(Snapshot snapshot)
    {
        // An error or end segment is kept whatever its duration.
        if (snapshot.isErrorOccurred() || snapshot.isEndSegment())
        {
            return true;
        }
        else
        {
            SnapshotExitCall[] exitCalls = snapshot.getExitCallSummary().getExitCalls();
            // A single exit call that is not an async hand-off is enough to keep the segment; an
            // empty array falls through to the user data check.
            for (SnapshotExitCall exitCall : exitCalls)
            {
                if (!isAsyncHandOff(exitCall))
                {
                    return true;
                }
            }

            /* Check is the user has reported segment or direct data.  If user has reported any such data, make sure we dont trim.
             *
             * This is needed because the user could have reported segment or data that took no time, so won't show on the UI, but if trimmed from the Tree,
             * we loose that information. */
            if (snapshot.getCurrentSegmentData() != null)
            {
                if (snapshot.getCurrentSegmentData().getUserData() != null && !snapshot.getCurrentSegmentData().getUserData().isEmpty())
                {
                    return true;
                }
            }

            return false;
        }
    }


    @Override
    public List<Snapshot> processAll(List<Snapshot> snapshots, Snapshot root)
    {
        int nTrimmed = trimCount.get();
        // Trimmed segments are no longer in the list, so the total adds them back, e.g. 3 trimmed
        // plus 7 remaining gives 3 of 10.
        int nTotal = nTrimmed + snapshots.size();
        metricHolder.reportTrimmingStats(nTrimmed, nTotal);
        if (logger.isDebugEnabled() && root != null)
        {
            logger.debugParams("Trimmed {} segments out of {} for BTid={}", new Object[]{nTrimmed, nTotal, root.getTransactionId()});
        }
        return super.processAll(snapshots, root);
    }
}

/*
 * Groups snapshots from one request and releases them together once none remain outstanding. A
 * counter starts at one for a pin held by the creator. enrollSnapshot increments it, and
 * finalizeSnapshot, dropSnapshot and a first unpin decrement it. At zero, onClusterComplete may
 * synthesize a root snapshot, then runs ClusterCompleteTask on a scheduler or inline, which
 * submits the processor's output to the policy handler. Without a processor the cluster is
 * inactive: enrollment is refused and finalized snapshots go straight to the handler.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot;

import com.appdynamics.apm.appagent.api.DataScope;
import com.fenvetra.ee.agent.appagent.services.snapshot.policy.SnapshotPolicyHandler;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.OtelBridge;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.segment.LocalSegmentContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.segment.ServerTransaction;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.javaspecific.threads.IAgentRunnable;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.IAgentScheduledExecutorService;
import com.fenvetra.ee.util.string.StringOperations;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Tracks a collection of related snapshots.
 */
public class SnapshotCluster {
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.snapshot.SnapshotCluster");
    private final SnapshotPolicyHandler snapshotPolicyHandler;

    public static IADLogger logger() {
        return logger;
    }

    /**
     * Holds snapshots returned by preProcess. Its monitor also guards nOutstandingSnapshots,
     * isPinned and the first assignment of rootSnapshot.
     */
    private final List<Snapshot> allSnapshots = new ArrayList<Snapshot>();
    private final Processor snapshotProcessor;
    private final ICurrentTransactionContext firstSegment;
    /**
     * A concurrent set, so each trace id is attached only once per cluster. It is null when trace
     * ids are off, and checkTraceId reads it only after testing withTraceIds.
     */
    private final Set<String> reportedTraceIds;
    private final boolean withTraceIds;
    private final OtelBridge otelBridge;
    private Snapshot rootSnapshot;
    private int nOutstandingSnapshots;
    private boolean isPinned;

    public SnapshotCluster(SnapshotPolicyHandler snapshotPolicyHandler, ICurrentTransactionContext ctc) {
        this.snapshotPolicyHandler = snapshotPolicyHandler;
        firstSegment = ctc;
        // The initial one stands for the pin, so the cluster cannot complete before unpin even if
        // every enrolled snapshot finishes first. For example, two enrollments take the count to
        // 3, finalizing both takes it to 1, and unpin takes it to 0, which completes the cluster.
        nOutstandingSnapshots = 1;
        isPinned = true;
        snapshotProcessor = snapshotPolicyHandler.getSnapshotProcessor();
        otelBridge = snapshotPolicyHandler.getOtelBridge();
        withTraceIds = otelBridge.isActive();
        reportedTraceIds = withTraceIds ? ConcurrentHashMap.<String>newKeySet() : null;
    }

    private boolean isInactive() {
        return snapshotProcessor == null;
    }

    private void checkTraceId(ICurrentTransactionContext transactionContext) {
        if (!withTraceIds) return;
        String traceId = otelBridge.getTraceId();
        if (traceId == null) return;
        // add returns false for an id already seen, so only the first context that sees a trace id
        // gets the TraceId custom data.
        if (reportedTraceIds.add(traceId)) {
            transactionContext.addCustomSnapshotData("TraceId", traceId, DataScope.SNAPSHOTS_ONLY);
        }
    }

    public boolean enrollSnapshot(ICurrentTransactionContext transactionContext,
                                  Snapshot snapshot) {
        // This runs before the inactive check, so contexts are tagged even when the cluster will
        // reject the snapshot.
        checkTraceId(transactionContext);
        if (isInactive()) return false;
        boolean success;
        synchronized (allSnapshots) {
            // The first snapshot ever enrolled becomes the root.
            if (rootSnapshot == null) rootSnapshot = snapshot;
            // A count of zero means the cluster has already completed, so a late enrollment gets
            // false instead of reopening it.
            if (nOutstandingSnapshots > 0) {
                ++nOutstandingSnapshots;
                success = true;
            } else {
                success = false;
            }
        }
        if (logger.isDebugEnabled()) {
            if (success) {
                // The count is read outside the lock here, so the logged value may already have
                // changed.
                logger.debugParams("Enlisted a new snapshot, now {} outstanding", new Object[]{nOutstandingSnapshots});
            } else {
                logger.debugParams("Rejected enlisting a new snapshot, the cluster size is {}", new Object[]{allSnapshots.size()});
            }
        }
        return success;
    }

    public void finalizeSnapshot(Snapshot snapshot) {
        // With no processor, the snapshot is submitted at once and the counter is left untouched.
        if (isInactive()) {
            snapshotPolicyHandler.submit(snapshot);
            return;
        }
        // Root identity is checked before preProcess, because preProcess may return another object
        // or null. rootSnapshot then follows the returned value.
        boolean isRoot = snapshot == rootSnapshot;
        snapshot = snapshotProcessor.preProcess(snapshot, isRoot);
        if (isRoot)
            rootSnapshot = snapshot;
        boolean clusterComplete;
        synchronized (allSnapshots) {
            // A null from preProcess means the snapshot is not reported, but it still counts as
            // finished.
            if (snapshot != null)
                allSnapshots.add(snapshot);
            // The decrement and zero test share the lock, so only one caller sees zero and
            // triggers completion.
            clusterComplete = --nOutstandingSnapshots == 0;
        }
        logger.debugParams("Finalized a snapshot, now {} outstanding", new Object[]{nOutstandingSnapshots});
        if (clusterComplete) {
            onClusterComplete();
        }
    }

    public void dropSnapshot(Snapshot snapshot) {
        boolean clusterComplete;
        synchronized (allSnapshots) {
            // Releases the slot taken at enrollment without keeping the snapshot.
            clusterComplete = --nOutstandingSnapshots == 0;
        }
        logger.debugParams("Dropping a snapshot, now {} outstanding", new Object[]{nOutstandingSnapshots});
        if (clusterComplete) {
            onClusterComplete();
        }
    }

    public void unpin() {
        boolean clusterComplete = false;
        synchronized (allSnapshots) {
            // The isPinned flag makes unpin take effect once; later calls leave the count alone.
            if (isPinned) {
                isPinned = false;
                clusterComplete = --nOutstandingSnapshots == 0;
            }
        }
        logger.debugParams("Unpinning snapshot cluster, now {} outstanding", new Object[]{nOutstandingSnapshots});
        if (clusterComplete) {
            onClusterComplete();
        }
    }

    /**
     * Runs the processor's processAll over the collected snapshots and root, submits each returned
     * snapshot to the policy handler, then empties the list.
     */
    private static class ClusterCompleteTask implements IAgentRunnable {
        private final SnapshotCluster cluster;

        public ClusterCompleteTask(SnapshotCluster cluster) {
            this.cluster = cluster;
        }

        public void run() {
            List<Snapshot> processed = cluster.snapshotProcessor.processAll(cluster.allSnapshots, cluster.rootSnapshot);
            for (Snapshot snapshot : processed) {
                cluster.snapshotPolicyHandler.submit(snapshot);
            }
            cluster.allSnapshots.clear();
        }
    }

    /**
     * Optional processing for snapshots that becomes active when the cluster completes.
     */
    public interface Processor {
        /**
         * Do in-place post-processing on the given snapshot as it comes in.
         *
         * @return the input snapshot, possibly with occlusions, or null if it should not be reported
         */
        Snapshot preProcess(Snapshot input, boolean isRoot);

        /**
         * Once the cluster of snapshots completes, finish any processing.
         *
         * @param snapshots collected snapshots
         * @param root      the root snapshot, if any
         * @return substituted snapshots
         */
        List<Snapshot> processAll(List<Snapshot> snapshots, Snapshot root);
    }

    private void onClusterComplete() {
        addStartingSegmentIfNeeded();
        if (snapshotProcessor != null) {
            logger.debugParams("SnapshotCluster with {} snapshots has completed", new Object[]{allSnapshots.size()});
            IAgentRunnable task = new ClusterCompleteTask(this);
            IAgentScheduledExecutorService executorService = snapshotPolicyHandler.getSnapshotProcessingScheduler();
            // Completion runs on the processing scheduler with zero delay when one exists and a
            // boolean system property is not set to true. Otherwise it runs inline on the thread
            // that brought the count to zero.
            if (executorService != null && !StringOperations.parseBooleanStr(System.getProperty("appdynamics.cron.vm"))) {
                executorService.schedule(task, 0, AgentTimeUnit.MILLISECONDS);
            } else {
                task.run();
            }
        }
    }

    /**
     * Synthesizes a root snapshot when the first segment has no callers and the current root
     * snapshot is not a starting segment.
     */
    private void addStartingSegmentIfNeeded() {
        // A root is synthesized when the first segment has no callers, but the root is null or has
        // a caller chain. For example, a root taken from a downstream segment with one caller
        // triggers synthesis.
        if (needsStartingSegment() && !isStartingSegment(rootSnapshot)) {
            logger.debugParams("Adding a starting segment for request GUID={}", new Object[]{firstSegment.getRequestGuidOrNull()});
            // The synthesized snapshot becomes the new root. The previous root is passed to the
            // policy handler.
            rootSnapshot = snapshotPolicyHandler.createBogusSnapshot(
                    firstSegment, rootSnapshot, "This segment has been synthesized to make other segments visible");
            // Only a LocalSegmentContext exposes a transaction, so other context types get no URI
            // property.
            if (firstSegment instanceof LocalSegmentContext) {
                ServerTransaction txn = ((LocalSegmentContext) firstSegment).txn();
                String uri = txn.getUnscrubbedUri();
                if (uri == null) {
                    logger.debugParams("No URI available for {} snapshot", new Object[]{txn.getBusinessTransaction()});
                } else {
                    rootSnapshot.scrubAndAddUriProperty(txn.getUnscrubbedUrl(), uri);
                }
            }
            synchronized (allSnapshots) {
                // The synthesized root is added to the list so that processAll receives it along
                // with the collected snapshots.
                allSnapshots.add(rootSnapshot);
            }
        }
    }

    private boolean needsStartingSegment() {
        return firstSegment.getCallerComponentList().isEmpty();
    }

    private boolean isStartingSegment(Snapshot s) {
        // A null snapshot never counts as a starting segment, so a missing root always gets
        // replaced when the first segment has no callers.
        return s != null && s.getCallerChain().isEmpty();
    }
}

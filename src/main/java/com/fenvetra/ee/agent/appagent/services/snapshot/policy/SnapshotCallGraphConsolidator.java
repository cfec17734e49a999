package com.fenvetra.ee.agent.appagent.services.snapshot.policy;

import com.fenvetra.ee.agent.appagent.services.snapshot.Snapshot;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotCluster;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.CallElement;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.util.collections.ArrayUtils;
import com.fenvetra.ee.util.javaspecific.atomic.AgentAtomicIntegerImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

/**
 * A <code>Processor</code> implementation that processes CallGraphs in a list
 * of segments to consolidate CallGraphs and remove incomplete asynchronous
 * call hand-offs.
 * <p>The consolidation consists in attaching each "loose-end" async call site
 * with the start of the target call graph.</p>
 * <p>The incomplete call removal consists in removing exit calls that refer
 * to non-existent targets (segment snapshots).</p>
 */
public class SnapshotCallGraphConsolidator implements SnapshotCluster.Processor {

    /**
     * Instances keep per-cluster counters that processAll never resets, so reported totals
     * accumulate across calls on the same instance.
     */
    private static final IADLogger logger =
            ADLoggerFactory.getLogger("com.fenvetra.snapshot.SnapshotCallGraphConsolidator");

    /**
     * Metrics holder where summary trimming time is reported.
     */
    protected final SnapshotMetricHolder metricHolder;

    /**
     * Accumulator for nanoseconds spent in async call trimming.
     */
    private final AgentAtomicIntegerImpl summaryTimeNanos;

    /**
     * Accumulator for the count of dangling hand-offs.
     */
    private int danglingHandOffCount;

    /**
     * The default sequence counter for the root segment.
     */
    private static final String ROOT_SEGMENT_SEQUENCE_COUNTER = "";

    /**
     * EXIT point names for asynchronous call hand-off.
     */
    private static final String ASYNC_HANDOFF_EXIT_POINT_NAME1 = "ASYNC ACTIVITY";
    private static final String ASYNC_HANDOFF_EXIT_POINT_NAME2 = "Async.Activity";

    /**
     * Creates a <code>SnapshotCallGraphConsolitator</code> that will process CallGraphs
     * in snapshot clusters and report errors if it encounters corrupt data.
     *
     * @param metricHolder holder of segment snapshot metrics to be reported on
     */
    public SnapshotCallGraphConsolidator(SnapshotMetricHolder metricHolder) {
        this.metricHolder = metricHolder;
        this.summaryTimeNanos = new AgentAtomicIntegerImpl(0);
        this.danglingHandOffCount = 0;
    }

    /**
     * Performs no pre-processing and returns the given snapshot unchanged.
     *
     * @param snapshot the segment snapshot
     * @param isRoot whether the snapshot is the root segment
     * @return the same snapshot
     */
    @Override
    public Snapshot preProcess(Snapshot snapshot, boolean isRoot) {
        return snapshot;
    }

    /**
     * Consolidates call graphs where possible by establishing links between
     * call sites and call graphs started asyncrounously and removes exit calls
     * that refer to non-existent targets (segment snapshots).
     *
     * @param allSnapshots the list of segment snapshots in this cluster
     * @param root the snapshot representing the root segment in this cluster
     * @return the list of call graphs with async hand-offs where possible
     */
    @Override
    public List<Snapshot> processAll(List<Snapshot> allSnapshots, Snapshot root) {
        // Timing includes the whole consolidation even when it stops early on corrupt data.
        long t0 = currentTimeNanos();
        try {
            consolidateCallGraphs(allSnapshots, root);
        }
        catch (CorruptDataException e) {
            logger.warn(e.getMessage());
        }

        long t1 = currentTimeNanos();
        int trimmingTimeNanos = summaryTimeNanos.get();
        // The cast to int wraps after about 2.1 seconds of elapsed time.
        int consolidationTimeNanos = (int) (t1 - t0);
        // Reports accumulated trimming time plus this run's consolidation time, both in
        // nanoseconds.
        metricHolder.reportTrimmingTime(trimmingTimeNanos+consolidationTimeNanos);

        logger.debugParams(
                "Consolidated {} CallGraphs in {}+{} \u03bcs, eliminated {} incomplete hand-offs, BTid={}",
                allSnapshots.size(),
                consolidationTimeNanos/1000, trimmingTimeNanos/1000,
                danglingHandOffCount,
                (root == null) ? -1 : root.getTransactionId()
        );
        // Call graphs are changed in place; the same list is returned.
        return allSnapshots;
    }

    /**
     * A hook method that calls <code>System.nanoTime()</code> to get
     * a new current time value.
     * @return current time in nanoseconds from an arbitrary start
     */
    protected long currentTimeNanos() {
        return System.nanoTime();
    }

    /**
     * A hook method that records consolidation processing time for further
     * reporting on the summary metric of the current business transaction.
     * @param timeNanos processing time to record
     */
    protected void recordProcessingTime(long timeNanos) {
        // Truncation wraps values above Integer.MAX_VALUE nanoseconds, about 2.1 seconds.
        int elapsed = (int) timeNanos;  // downcasting to int for data type consistency
        summaryTimeNanos.addAndGet(elapsed);
    }

    /**
     * Consolidates call graphs of segments in this cluster where possible
     * by attaching them to asyncrounous call sites of their ancestor segments
     * and removes async hand-offs without a target segment.
     *
     * @param allSnapshots process last consolidated CallGraphs of these segment snapshots
     * @param root the root segment snapshot of this cluster
     * @throws CorruptDataException if we observe data errors when searching
     *            for matches for async call hand-offs
     */
    private void consolidateCallGraphs(List<Snapshot> allSnapshots, Snapshot root)
            throws CorruptDataException {
        logger.traceParams("Consolidating CallGraphs for {} segments", allSnapshots.size());

        // Sequence counters of every non-root segment, which must be unique.
        Set<String> childSeqCounters = new HashSet<String>();
        // Maps each async target counter to the single call site that hands off to it.
        Map<String, CallSite> targetToCallSite = new HashMap<String, CallSite>();
        // Call elements holding at least one async hand-off, each listed once.
        List<CallElement> handOffSites = new ArrayList<CallElement>();

       //buildMaps: processes the snapshots, checks non-root SegmentCounters -> should  be unique here
       
        buildMaps(childSeqCounters, targetToCallSite, handOffSites, allSnapshots, root);

        logger.traceParams("Found {} CallElements with async hand-offs", handOffSites.size());

        // Orphans are segments that no async exit call names as its target.
        List<String> orphans = new ArrayList<String>();
        Collection<String> allTargets = targetToCallSite.keySet();
        for (String seqCounter : childSeqCounters) {
            if (!allTargets.contains(seqCounter)) {
                orphans.add(seqCounter);
            }
        }
        logger.traceParams("Number of orphan segments is {}", orphans.size());
        // Adoption must run before dangling removal so that newly created exit calls point at
        // existing segments and survive the check.
        tryToAdoptOrphans(orphans, targetToCallSite);
        removeDanglingAsyncCalls(handOffSites, childSeqCounters);
    }

    private void buildMaps(
            Set<String> childSeqCounters, Map<String, CallSite> targetToCallSite,
            List<CallElement> handOffSites, List<Snapshot> allSnapshots, Snapshot root
        ) throws CorruptDataException {
        // For all segment snapshots...
        for (Iterator<Snapshot> iterator = allSnapshots.iterator(); iterator.hasNext(); ) {
            Snapshot snapshot = iterator.next();
            String snapshotSequenceCounter = snapshot.getSnapshotSequenceCounter();
            // Identity comparison: only the exact root object may lack a sequence counter.
            if (snapshot != root ) {
                if (snapshotSequenceCounter == null) {
                		throw new CorruptDataException("Non-root segments must have snapshot sequence counter, BTid=" + snapshot.getTransactionId());
                }
                // Set.add returns false for a repeat, so a duplicate counter aborts the whole
                // cluster.
                boolean success = childSeqCounters.add(snapshotSequenceCounter);
                if (!success ) { // duplicated counter
                    throw new CorruptDataException("Found duplicate snapshot sequence counter [" + snapshotSequenceCounter +"]" + (root == null ? "" : " for BTid=" + root.getTransactionId()));
                }
            }
            // Snapshots without a call graph still register their counter, so they can be targets
            // but contribute no call sites.
            if (snapshot.getCallGraph() != null && snapshot.getCallGraph().getRoot() != null)
                traverseCallGraphAndCollectCallSites(snapshotSequenceCounter, snapshot.getCallGraph().getRoot(), targetToCallSite, handOffSites);
        }
    }

    /**
     * Traverses the call graph located in a segment snapshot identified by
     * the sequence counter and book-keeps call elements involved in async
     * hand-offs along with call targets they contain.
     * @param segmentSequenceCounter the sequence counter of the analyzed
     *                               segment to be able to construct a unique
     *                               sequence counter for a call target
     * @param root correspondingly the root of this segment call graph
     * @param targetToCallSite map to store call targets found in this cluster
     *                         along with additional context to adopt orphans
     * @param handOffSites list to fill in with CallElement instances involved
     *                     in async hand-offs
     * @throws CorruptDataException if encounter a snapshot exit call with a
     *                              target that makes no sense in the snapshot
     *                              context
     */
    private void traverseCallGraphAndCollectCallSites(String segmentSequenceCounter, CallElement root, Map<String, CallSite> targetToCallSite, List<CallElement> handOffSites) throws CorruptDataException {
        // Construct expected prefix for child segment call sites

        String requiredSequenceCounterPrefix = segmentSequenceCounter == null ? ROOT_SEGMENT_SEQUENCE_COUNTER : segmentSequenceCounter + "|";

        // Iterate BFS style over call elements of this call graph...
        Queue<CallElement> callElementQueue = new LinkedList<CallElement>();
        // Breadth-first order does not affect the result, since every element is visited once.
        callElementQueue.add(root);
        while (callElementQueue.peek() != null) {
            CallElement callElement = callElementQueue.poll();
            CallElement[] childCallElements = callElement.getChildren();
            if (!ArrayUtils.isEmpty(childCallElements))
                callElementQueue.addAll(Arrays.asList(childCallElements));

            // Check if this call element has at least 1 asynchronous call target in this segment
            SnapshotExitCall[] snapshotExitCalls = callElement.getExitCalls();
            // Elements without exit calls are never hand-off sites.
            if (ArrayUtils.isEmpty(snapshotExitCalls)) continue;

            // Keeps an element with several async exit calls from being listed twice in
            // handOffSites.
            boolean callElementAdded = false;
            for (SnapshotExitCall snapshotExitCall : snapshotExitCalls) {
            		
                String exitCallSequenceCounter = snapshotExitCall.getSnapshotSequenceCounter();
                // Only process async hand-offs... 
                if (exitCallSequenceCounter == null || !isAsyncHandOff(snapshotExitCall)) continue;

                // Verify if the target call site sequence counter is correct...
                if (!exitCallSequenceCounter.startsWith(requiredSequenceCounterPrefix))
                    throw new CorruptDataException("Exit call sequence counter [" + exitCallSequenceCounter + "] seen within segment [" + segmentSequenceCounter + "]");

                // Found a good target... Book-keep it.
                Object previousEntry = targetToCallSite.put(
                        exitCallSequenceCounter, new CallSite(callElement, snapshotExitCall)
                        );

                // Two exit calls naming one target make the owning call site ambiguous.
                if (previousEntry != null)
                    throw new CorruptDataException("Multiple snapshot exit calls with the same target snapshot sequence counter [" + exitCallSequenceCounter + "] detected");
                if (!callElementAdded) {                
                    handOffSites.add(callElement);
                    callElementAdded = true;
                }
            }
        }
    }

    /**
     * Tries to adopt orphan segments by matching them with call elements
     * involved in async hand-offs and create call sites for their future
     * attachment.
     * @param orphans list of orphan segment counters to process
     * @param targetToCallSite map from target segment sequence counters to
     *                         the call sites handing off to them
     */
    private void tryToAdoptOrphans(List<String> orphans, Map<String, CallSite> targetToCallSite) {
        for (String orphanSeqCounter : orphans) {
            // Find first possible prefix that matches an existing call point...
            String ancestorKey = parentKey(orphanSeqCounter);
            // Walks up ancestors, e.g. orphan "3|5|1" tries "3|5", then "3", and stops at the
            // empty key; the nearest matching call site wins.
            while (ancestorKey.length() > 0) {
                CallSite callSite = targetToCallSite.get(ancestorKey);
                if (callSite != null) {
                    // A site can adopt several orphans, each adding one more exit call to the
                    // caller.
                    callSite.accommodateTargetSegment(orphanSeqCounter);
                    logger.traceParams("Created a new call site for {}", orphanSeqCounter);
                    break;
                }
                ancestorKey = parentKey(ancestorKey);
            }
        }
    }

    /**
     * Removes async hand-off exit calls with non-existent targets from
     * the given call elements.
     * @param handOffSites call elements involved in async hand-offs
     * @param childSeqCounters the set of all sequence counters of local segments
     */
    private void removeDanglingAsyncCalls(List<CallElement> handOffSites, Set<String> childSeqCounters) {
        for (CallElement callElement : handOffSites) {
            // The call elements should have existing exit calls
            SnapshotExitCall[] existingCalls = callElement.getExitCalls();
            List<SnapshotExitCall> validCalls = new ArrayList<SnapshotExitCall>();
            boolean anyCallsSkipped = verifyCallTargets(existingCalls, validCalls, childSeqCounters);
            if (anyCallsSkipped) {
                // An element left with no valid calls gets a null exit call array rather than an
                // empty one.
                if (validCalls.size() == 0) callElement.setExitCalls(null);
                else {
                    SnapshotExitCall[] newSnapshotExitCalls = validCalls.toArray(new SnapshotExitCall[validCalls.size()]);
                    callElement.setExitCalls(newSnapshotExitCalls);
                }
            }
        }
    }

    /**
     * Verifies async call site targets filtering out non-existent targets.
     * @param existingCalls call site array to check targets for
     * @param validCalls validated (filtered) call site array to set
     * @param childSeqCounters the set of all sequence counters of local segments
     * @return <code>true</code> if some call sites were not include in
     *         the valid call sites array
     */
    private boolean verifyCallTargets(SnapshotExitCall[] existingCalls, List<SnapshotExitCall> validCalls, Set<String> childSeqCounters) {
        boolean result = false;
        for (SnapshotExitCall snapshotExitCall : existingCalls) {
            String exitCallSequenceCounter = snapshotExitCall.getSnapshotSequenceCounter();
            // Calls with no counter or that are not async hand-offs are always kept.
            if (exitCallSequenceCounter == null || !isAsyncHandOff(snapshotExitCall)) {
                validCalls.add(snapshotExitCall);
                continue;
            }
            if(childSeqCounters.contains(exitCallSequenceCounter)) validCalls.add(snapshotExitCall);
            else {
                result = true;
                // Remove it from the graph...
                snapshotExitCall.setCallElement(null);
                // Not thread safe; the count is kept per instance across runs.
                danglingHandOffCount++;
                logger.traceParams("No target for async hand-off [{}]", exitCallSequenceCounter);
            }
        }
        return result;
    }

    /**
     * Checks if an exit call is asyncrounous, i.e. corresponds to an
     * asynchronous call hand-off.
     *
     * The check is done by exit point name ("ASYNC ACTIVITY" or
     * "Async.Activity") for exit calls without a type.
     * @param exitCall call site to check
     * @return <code>true</code> if the point name says "ASYNC ACTIVITY" or "Async.Activity"
     */
    protected boolean isAsyncHandOff(SnapshotExitCall exitCall) {
        // Only untyped exit calls qualify; a typed call with either name is not a hand-off.
        return exitCall.getType() == null &&
                (ASYNC_HANDOFF_EXIT_POINT_NAME1.equals(exitCall.getExitPointName()) ||
                ASYNC_HANDOFF_EXIT_POINT_NAME2.equals(exitCall.getExitPointName()))
                ;
    }

    /**
     * A data structure that represents a point in a CallGraph where an
     * asynchronous call hand-off occurs. It can be used as a template
     * to create a symmetric exit call with a new target.
     */
    private static class CallSite {

        private final CallElement caller;
        private final SnapshotExitCall existingCall;

        public CallSite(CallElement caller, SnapshotExitCall snapshotExitCall) {
            this.caller = caller;
            this.existingCall = snapshotExitCall;
        }

        /**
         * Accommodates a new target by creating a new symmetric exit call
         * in the caller call element.
         * @param targetSequenceCounter the snapshot sequence counter of
         *                              the target to call
         */
        public void accommodateTargetSegment(String targetSequenceCounter) {
            // Copies the template call so the new one keeps its attributes and differs only in its
            // target counter.
            SnapshotExitCall newCall = new SnapshotExitCall(existingCall);
            newCall.setSnapshotSequenceCounter(targetSequenceCounter);

            // Add the new exit call to the original call element's array...
            SnapshotExitCall[] snapshotExitCalls = caller.getExitCalls();
            int oldLength = snapshotExitCalls.length;
            SnapshotExitCall[] newSnapshotExitCalls = new SnapshotExitCall[oldLength+1];
            System.arraycopy(snapshotExitCalls, 0, newSnapshotExitCalls, 0, oldLength);
            newSnapshotExitCalls[oldLength] = newCall;
            caller.setExitCalls(newSnapshotExitCalls);
        }

    }

    /**
     * Corrupt data exception type.
     */
    private static class CorruptDataException extends Exception {
        public CorruptDataException(String detailMessage) {
            super(detailMessage);
        }
    }

    /**
     * Generates key for the parent CallElement by removing the last part after "|"
     * from the <code>SequenceCounter</code> of callee CallElement key
     * e.g. "3|5|1" -> "3|5"
     */
    private static String parentKey(String sequenceCounter) {
        // A counter with no separator has the empty key as parent, which ends the ancestor search.
        int separatorIndex = sequenceCounter.lastIndexOf('|');
        if (separatorIndex < 0) return "";
        return sequenceCounter.substring(0, separatorIndex);
    }

}

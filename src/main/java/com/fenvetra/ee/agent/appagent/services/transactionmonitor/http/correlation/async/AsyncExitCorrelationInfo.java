package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async;

import com.appdynamics.opentelemetry.api.OtelSpan;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;

/**
 * What the start of an async exit call leaves for its end, keyed by the call's payload: the
 * transaction that started it (by hash), when it started, the snapshot exit call and sequence
 * recorded then, the client span and a framework context (for HTTP, the target host).
 */
public class AsyncExitCorrelationInfo {

    /**
     * A hash instead of the transaction keeps nothing of it reachable. Two transactions can share
     * a hash, so this identifies the parent only loosely.
     */
    private final int parentCTCHash;
    private final long startTimeInMS;
    /**
     * Derived from System.nanoTime, so it compares only with other nano readings in the same JVM.
     */
    private final long startTimeInNS;
    /**
     * Null when recorded by AAsyncExitPointStartInterceptor, which also leaves the snapshot exit
     * call null.
     */
    private final String sequenceCounter;
    private final SnapshotExitCall snapshotExitCall;
    private final OtelSpan span;
    /**
     * Typed as Object so each framework can store its own data. HTTP end interceptors use it only
     * when it is an HTTPHost.
     */
    private final Object context;

    public AsyncExitCorrelationInfo(int parentCTCHash, long startTimeInMS, long startTimeInNS,
                                    String sequenceCounter, SnapshotExitCall snapshotExitCall,
                                    OtelSpan span, Object context) {
        this.parentCTCHash = parentCTCHash;
        this.startTimeInMS = startTimeInMS;
        this.startTimeInNS = startTimeInNS;
        this.sequenceCounter = sequenceCounter;
        this.snapshotExitCall = snapshotExitCall;
        this.span = span;
        this.context = context;
    }

    public int getParentCTCHash() {
        return parentCTCHash;
    }

    public long getStartTimeInMS() {
        return startTimeInMS;
    }

    public long getStartTimeInNS() {
        return startTimeInNS;
    }

    public String getSequenceCounter() {
        return sequenceCounter;
    }

    public SnapshotExitCall getSnapshotExitCall() {
        return snapshotExitCall;
    }

    public OtelSpan getSpan() {
        return span;
    }

    public Object getContext() {
        return context;
    }

    @Override
    public String toString() {
        // The span, the nano start and the snapshot exit call are left out of the text.
        return "AsyncExitCorrelationInfo[parentCTCHash=" + parentCTCHash + ", start=" + startTimeInMS
                + ", sequence=" + sequenceCounter + ", context=" + context + "]";
    }
}

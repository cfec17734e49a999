package com.fenvetra.ee.agent.debug.events;

/**
 * A transaction snapshot started, or could not start.
 */
public class AgentDebugSnapshotEvent extends AgentDebugEvent {

    public AgentDebugSnapshotEvent(String type, String countTrackerState, String transactionKind, String requestGuid,
                                   String diagnosticSessionGuid, Object businessTransaction, Object policy) {
        super(type);
        // The chain works because put returns this. The count tracker state is stored under
        // "countTracker", not under its parameter name.
        put("countTracker", countTrackerState).put("transactionKind", transactionKind).put("requestGuid", requestGuid)
                .put("diagnosticSessionGuid", diagnosticSessionGuid).put("businessTransaction", businessTransaction)
                .put("policy", policy);
    }
}

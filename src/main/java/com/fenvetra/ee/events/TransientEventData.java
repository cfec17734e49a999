package com.fenvetra.ee.events;

import com.fenvetra.ee.controller.api.dto.transientoperations.ITransientOperationResult;

import java.util.Arrays;

/**
 * The results an agent sends back for one transient operation.
 */
public class TransientEventData extends AgentEventData {

    private static final long serialVersionUID = 1L;

    private long opId;

    private String operation;

    private long nodeId;

    private ITransientOperationResult[] data;

    public TransientEventData() {
    }

    /**
     * Calls the no-argument super constructor, so timestamp is 0 and severity and eventType are
     * null; nodeId stays 0 until set.
     */
    public TransientEventData(long opId, String operation, ITransientOperationResult[] data) {
        this.opId = opId;
        this.operation = operation;
        // Keeps the caller's array itself, not a copy.
        this.data = data;
    }

    public long getOpId() {
        return opId;
    }

    public void setOpId(long opId) {
        this.opId = opId;
    }

    public String getOperation() {
        return operation;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

    public long getNodeId() {
        return nodeId;
    }

    public void setNodeId(long nodeId) {
        this.nodeId = nodeId;
    }

    public ITransientOperationResult[] getData() {
        return data;
    }

    public void setData(ITransientOperationResult[] data) {
        this.data = data;
    }

    @Override
    public String toString() {
        // Replaces the inherited toString, so none of the event fields show.
        return "TransientEventData[opId=" + opId + ", operation=" + operation + ", nodeId=" + nodeId
                + ", data=" + Arrays.toString(data) + "]";
    }
}

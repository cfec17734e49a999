package com.fenvetra.ee.controller.api.dto.transactionmonitor;

import com.fenvetra.ee.controller.api.dto.SingularitySerializable;
import com.fenvetra.ee.controller.api.dto.NameValuePair;

/**
 * A process snapshot: its summary, call graph, allocation graph and the business transaction calls seen.
 */
public class ProcessSnapshotData implements SingularitySerializable {

    private static final long serialVersionUID = 1L;

    /**
     * May be null; toString prints "null" for it.
     */
    private ProcessSnapshotDataSummary processSnapshotDataSummary;

    /**
     * Despite its name, this holds the call graph side of the snapshot; allocationData holds the
     * allocation side.
     */
    private ProcessCallGraphData snapshotData;

    private ProcessAllocationGraphData allocationData;

    /**
     * The array getters and setters hand over the arrays themselves. Both arrays are null until
     * set and print as "null".
     */
    private ProcessSnapshotBTCalls[] btCalls;

    private NameValuePair[] transactionProperties;

    public ProcessSnapshotData() {
    }

    public ProcessSnapshotDataSummary getProcessSnapshotDataSummary() {
        return processSnapshotDataSummary;
    }

    public void setProcessSnapshotDataSummary(ProcessSnapshotDataSummary processSnapshotDataSummary) {
        this.processSnapshotDataSummary = processSnapshotDataSummary;
    }

    public ProcessCallGraphData getSnapshotData() {
        return snapshotData;
    }

    public void setSnapshotData(ProcessCallGraphData snapshotData) {
        this.snapshotData = snapshotData;
    }

    public ProcessAllocationGraphData getAllocationData() {
        return allocationData;
    }

    public void setAllocationData(ProcessAllocationGraphData allocationData) {
        this.allocationData = allocationData;
    }

    public ProcessSnapshotBTCalls[] getBtCalls() {
        return btCalls;
    }

    public void setBtCalls(ProcessSnapshotBTCalls[] btCalls) {
        this.btCalls = btCalls;
    }

    public NameValuePair[] getTransactionProperties() {
        return transactionProperties;
    }

    public void setTransactionProperties(NameValuePair[] transactionProperties) {
        this.transactionProperties = transactionProperties;
    }

    @Override
    public String toString() {
        // Arrays.toString prints the contents of btCalls and transactionProperties, each element
        // through its own toString.
        return "ProcessSnapshotData[" + "processSnapshotDataSummary=" + processSnapshotDataSummary + ", " + "snapshotData=" + snapshotData + ", " + "allocationData=" + allocationData + ", " + "btCalls=" + java.util.Arrays.toString(btCalls) + ", " + "transactionProperties=" + java.util.Arrays.toString(transactionProperties) + "]";
    }
}

package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition;

import com.fenvetra.ee.controller.api.dto.SingularitySerializable;
/**
 * Per business transaction settings: its SLA and snapshot collection policy.
 */
public class BusinessTransactionConfiguration implements SingularitySerializable {

    private static final long serialVersionUID = 1L;

    private SLA sla;

    private SnapshotCollectionPolicy snapshotCollectionPolicy;

    /**
     * Both the SLA and the snapshot policy start null, and toString prints "null" for an unset
     * one.
     */
    public BusinessTransactionConfiguration() {
    }

    public SLA getSla() {
        return sla;
    }

    public void setSla(SLA sla) {
        this.sla = sla;
    }

    public SnapshotCollectionPolicy getSnapshotCollectionPolicy() {
        return snapshotCollectionPolicy;
    }

    public void setSnapshotCollectionPolicy(SnapshotCollectionPolicy snapshotCollectionPolicy) {
        this.snapshotCollectionPolicy = snapshotCollectionPolicy;
    }

    @Override
    public String toString() {
        return "BusinessTransactionConfiguration[" + "sla=" + sla + ", " + "snapshotCollectionPolicy=" + snapshotCollectionPolicy + "]";
    }
}

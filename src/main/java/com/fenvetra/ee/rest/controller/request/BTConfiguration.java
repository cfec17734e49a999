package com.fenvetra.ee.rest.controller.request;

import com.fenvetra.ee.controller.api.dto.SingularitySerializable;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.SLA;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.SnapshotCollectionPolicy;

import java.util.Arrays;

/**
 * The configuration of one business transaction: its SLA thresholds, snapshot collection policy
 * and the data gatherers that apply to it.
 */
public class BTConfiguration implements SingularitySerializable {

    private static final long serialVersionUID = 1L;

    private long businessTransactionId;

    private SLA sla;

    private SnapshotCollectionPolicy policy;

    /**
     * Starts as an empty array, and the constructor and setter turn null into an empty one.
     * Callers can therefore iterate it without a null check.
     */
    private long[] dataGathererIds = new long[0];

    public BTConfiguration() {
    }

    public BTConfiguration(long businessTransactionId, SLA sla, SnapshotCollectionPolicy policy, long[] dataGathererIds) {
        this.businessTransactionId = businessTransactionId;
        this.sla = sla;
        this.policy = policy;
        this.dataGathererIds = dataGathererIds == null ? new long[0] : dataGathererIds;
    }

    public long getBusinessTransactionId() {
        return businessTransactionId;
    }

    public void setBusinessTransactionId(long businessTransactionId) {
        this.businessTransactionId = businessTransactionId;
    }

    public SLA getSla() {
        return sla;
    }

    public void setSla(SLA sla) {
        this.sla = sla;
    }

    public SnapshotCollectionPolicy getPolicy() {
        return policy;
    }

    public void setPolicy(SnapshotCollectionPolicy policy) {
        this.policy = policy;
    }

    /**
     * Returns the stored array itself, so changes to it alter this configuration.
     */
    public long[] getDataGathererIds() {
        return dataGathererIds;
    }

    public void setDataGathererIds(long[] dataGathererIds) {
        this.dataGathererIds = dataGathererIds == null ? new long[0] : dataGathererIds;
    }

    @Override
    public String toString() {
        // Arrays.toString prints the ids, e.g. [3, 7], rather than the array's identity.
        return "BTConfiguration[bt=" + businessTransactionId + ", sla=" + sla + ", policy=" + policy
                + ", dataGatherers=" + Arrays.toString(dataGathererIds) + "]";
    }
}

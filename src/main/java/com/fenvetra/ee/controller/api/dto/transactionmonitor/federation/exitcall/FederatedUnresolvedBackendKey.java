package com.fenvetra.ee.controller.api.dto.transactionmonitor.federation.exitcall;

import com.fenvetra.ee.controller.api.dto.SingularitySerializable;
/**
 * Identifies a backend of another (federated) account that still needs resolution.
 */
public class FederatedUnresolvedBackendKey implements SingularitySerializable {

    private static final long serialVersionUID = 1L;

    private String accountGuid;

    private String backendKey;

    /**
     * Zero until set.
     */
    private long backendId;

    public FederatedUnresolvedBackendKey() {
    }

    /**
     * Stores the three values as given, with no checks. Equality is identity, since no equals or
     * hashCode is defined, so keys with equal fields are distinct in a HashMap.
     */
    public FederatedUnresolvedBackendKey(String accountGuid, String backendKey, long backendId) {
        this.accountGuid = accountGuid;
        this.backendKey = backendKey;
        this.backendId = backendId;
    }

    public String getAccountGuid() {
        return accountGuid;
    }

    public void setAccountGuid(String accountGuid) {
        this.accountGuid = accountGuid;
    }

    public String getBackendKey() {
        return backendKey;
    }

    public void setBackendKey(String backendKey) {
        this.backendKey = backendKey;
    }

    public long getBackendId() {
        return backendId;
    }

    public void setBackendId(long backendId) {
        this.backendId = backendId;
    }

    @Override
    public String toString() {
        return "FederatedUnresolvedBackendKey[" + "accountGuid=" + accountGuid + ", " + "backendKey=" + backendKey + ", " + "backendId=" + backendId + "]";
    }
}

package com.fenvetra.ee.controller.api.dto.transactionmonitor;

import com.fenvetra.ee.controller.api.dto.SingularitySerializable;
/**
 * A lock a call element waited on or held: the lock, the thread holding it and the time blocked.
 */
public class ContentionInfo implements SingularitySerializable {

    private static final long serialVersionUID = 1L;

    private String lockName;

    private String ownerThreadName;

    /**
     * Stays 0 until set. It is paired with ownerThreadName, and nothing here keeps the two
     * consistent.
     */
    private long ownerThreadId;

    /**
     * Milliseconds, going by the name. It stays 0 until set.
     */
    private long blockedTimeInMillis;

    /**
     * False until set. Nothing here ties it to blockedTimeInMillis.
     */
    private boolean waited;

    public ContentionInfo() {
    }

    public String getLockName() {
        return lockName;
    }

    public void setLockName(String lockName) {
        this.lockName = lockName;
    }

    public String getOwnerThreadName() {
        return ownerThreadName;
    }

    public void setOwnerThreadName(String ownerThreadName) {
        this.ownerThreadName = ownerThreadName;
    }

    public long getOwnerThreadId() {
        return ownerThreadId;
    }

    public void setOwnerThreadId(long ownerThreadId) {
        this.ownerThreadId = ownerThreadId;
    }

    public long getBlockedTimeInMillis() {
        return blockedTimeInMillis;
    }

    public void setBlockedTimeInMillis(long blockedTimeInMillis) {
        this.blockedTimeInMillis = blockedTimeInMillis;
    }

    public boolean isWaited() {
        return waited;
    }

    public void setWaited(boolean waited) {
        this.waited = waited;
    }

    @Override
    public String toString() {
        return "ContentionInfo[" + "lockName=" + lockName + ", " + "ownerThreadName=" + ownerThreadName + ", " + "ownerThreadId=" + ownerThreadId + ", " + "blockedTimeInMillis=" + blockedTimeInMillis + ", " + "waited=" + waited + "]";
    }
}

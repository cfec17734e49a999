package com.fenvetra.ee.controller.api.dto.transactionmonitor;

import com.fenvetra.ee.controller.api.dto.SingularitySerializable;
/**
 * Calls of one business transaction below a process call element: count, total time and a snapshot.
 */
public class ProcCallElementBTData implements SingularitySerializable {

    private static final long serialVersionUID = 1L;

    private long btID;

    /**
     * Null until set; the getter returns it as is.
     */
    private String btSnapGUID;

    /**
     * count and totalTime are separate totals. An average is totalTime / count, e.g. 900 over 3
     * calls gives 300; divide only when count is non-zero.
     */
    private long count;

    private long totalTime;

    public ProcCallElementBTData() {
    }

    public long getBtID() {
        return btID;
    }

    public void setBtID(long btID) {
        this.btID = btID;
    }

    public String getBtSnapGUID() {
        return btSnapGUID;
    }

    public void setBtSnapGUID(String btSnapGUID) {
        this.btSnapGUID = btSnapGUID;
    }

    public long getCount() {
        return count;
    }

    public void setCount(long count) {
        this.count = count;
    }

    public long getTotalTime() {
        return totalTime;
    }

    public void setTotalTime(long totalTime) {
        this.totalTime = totalTime;
    }

    @Override
    public String toString() {
        return "ProcCallElementBTData[" + "btID=" + btID + ", " + "btSnapGUID=" + btSnapGUID + ", " + "count=" + count + ", " + "totalTime=" + totalTime + "]";
    }
}

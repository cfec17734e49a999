package com.fenvetra.ee.controller.api.dto.transactionmonitor;

import com.fenvetra.ee.controller.api.dto.SingularitySerializable;
/**
 * Calls of one business transaction during a process snapshot.
 */
public class ProcessSnapshotBTCalls implements SingularitySerializable {

    private static final long serialVersionUID = 1L;

    /**
     * Stays 0 until set.
     */
    private long btID;

    private long count;

    private long totalTime;

    /**
     * Stored, not computed; nothing here keeps it equal to totalTime / count. Example: totalTime
     * 1200 over count 4 gives 300.
     */
    private long avgRespTime;

    public ProcessSnapshotBTCalls() {
    }

    public long getBtID() {
        return btID;
    }

    public void setBtID(long btID) {
        this.btID = btID;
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

    public long getAvgRespTime() {
        return avgRespTime;
    }

    public void setAvgRespTime(long avgRespTime) {
        this.avgRespTime = avgRespTime;
    }

    @Override
    public String toString() {
        return "ProcessSnapshotBTCalls[" + "btID=" + btID + ", " + "count=" + count + ", " + "totalTime=" + totalTime + ", " + "avgRespTime=" + avgRespTime + "]";
    }
}

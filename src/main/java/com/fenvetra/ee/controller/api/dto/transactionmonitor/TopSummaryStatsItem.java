package com.fenvetra.ee.controller.api.dto.transactionmonitor;

import com.fenvetra.ee.controller.api.dto.SingularitySerializable;
/**
 * Statistics of one exit call target over an interval: count, total, min and max time, a sample snapshot.
 */
public class TopSummaryStatsItem implements SingularitySerializable {

    private static final long serialVersionUID = 1L;

    private String toComponentId;

    private String exitCallName;

    private String detail;

    private String snapshotGuid;

    /**
     * Starts at 0, so anyone deriving an average as totalTime / count must handle a count of zero.
     */
    private int count;

    /**
     * Total time is a long, while min and max are ints, because the sum outgrows int. For example,
     * 100,000 calls of 30,000 ms give 3,000,000,000, above 2,147,483,647.
     */
    private long totalTime;

    private int maxTime;

    /**
     * A fresh item's minTime of 0 is the field default, not a measured minimum.
     */
    private int minTime;

    private long startTime;

    public TopSummaryStatsItem() {
    }

    public String getToComponentId() {
        return toComponentId;
    }

    public void setToComponentId(String toComponentId) {
        this.toComponentId = toComponentId;
    }

    public String getExitCallName() {
        return exitCallName;
    }

    public void setExitCallName(String exitCallName) {
        this.exitCallName = exitCallName;
    }

    public String getDetail() {
        return detail;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }

    public String getSnapshotGuid() {
        return snapshotGuid;
    }

    public void setSnapshotGuid(String snapshotGuid) {
        this.snapshotGuid = snapshotGuid;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public long getTotalTime() {
        return totalTime;
    }

    public void setTotalTime(long totalTime) {
        this.totalTime = totalTime;
    }

    public int getMaxTime() {
        return maxTime;
    }

    public void setMaxTime(int maxTime) {
        this.maxTime = maxTime;
    }

    public int getMinTime() {
        return minTime;
    }

    public void setMinTime(int minTime) {
        this.minTime = minTime;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    @Override
    public String toString() {
        return "TopSummaryStatsItem[" + "toComponentId=" + toComponentId + ", " + "exitCallName=" + exitCallName + ", " + "detail=" + detail + ", " + "snapshotGuid=" + snapshotGuid + ", " + "count=" + count + ", " + "totalTime=" + totalTime + ", " + "maxTime=" + maxTime + ", " + "minTime=" + minTime + ", " + "startTime=" + startTime + "]";
    }
}

/*
 * A mutable holder for a tracked flag, a last reported timestamp, and application and account ids.
 * The constructor requires all four values, since there is no no-argument constructor, and the
 * setters then change them one at a time.
 */
package com.fenvetra.ee.controller.api.dto;

public class MetricState {
    private boolean isTracked;
    private long lastReportedTimestamp;
    private long applicationId;
    private long accountId;

    public MetricState(boolean isTracked, long lastReportedTimestamp, long applicationId, long accountId){
        this.isTracked = isTracked;
        this.lastReportedTimestamp = lastReportedTimestamp;
        this.applicationId = applicationId;
        this.accountId = accountId;
    }

    public boolean isTracked() {
        return isTracked;
    }

    public long getLastReportedTimestamp() {
        return lastReportedTimestamp;
    }

    public long getApplicationId() {
        return applicationId;
    }

    public long getAccountId() {
        return accountId;
    }

    /**
     * The getter isTracked reads this same field, so both use the isTracked field.
     */
    public void setTracked(boolean tracked) {
        isTracked = tracked;
    }

    public void setLastReportedTimestamp(long lastReportedTimestamp) {
        this.lastReportedTimestamp = lastReportedTimestamp;
    }

    public void setApplicationId(long applicationId) {
        this.applicationId = applicationId;
    }

    public void setAccountId(long accountId) {
        this.accountId = accountId;
    }
}

package com.fenvetra.ee.controller.api.dto.transactionmonitor;

import com.fenvetra.ee.controller.api.dto.SingularitySerializable;
/**
 * Summary of a process snapshot: where and when it was taken and what it holds.
 */
public class ProcessSnapshotDataSummary implements SingularitySerializable {

    private static final long serialVersionUID = 1L;

    private String summary;

    /**
     * Stays 0 until set.
     */
    private long snapshotRequestID;

    private long applicationId;

    private long applicationComponentId;

    private long applicationComponentNodeId;

    /**
     * This flag and hasDeepDiveAllocationData are independent, and both are false until set.
     */
    private boolean hasDeepDiveData;

    private boolean hasDeepDiveAllocationData;

    private String requestGUID;

    /**
     * Milliseconds, going by the name. It stays 0 until set.
     */
    private long timeTakenInMilliSecs;

    /**
     * serverStartTime and localStartTime are set separately; nothing here derives one from the
     * other.
     */
    private long serverStartTime;

    private long localStartTime;

    /**
     * False until set.
     */
    private boolean asyncActivity;

    public ProcessSnapshotDataSummary() {
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public long getSnapshotRequestID() {
        return snapshotRequestID;
    }

    public void setSnapshotRequestID(long snapshotRequestID) {
        this.snapshotRequestID = snapshotRequestID;
    }

    public long getApplicationId() {
        return applicationId;
    }

    public void setApplicationId(long applicationId) {
        this.applicationId = applicationId;
    }

    public long getApplicationComponentId() {
        return applicationComponentId;
    }

    public void setApplicationComponentId(long applicationComponentId) {
        this.applicationComponentId = applicationComponentId;
    }

    public long getApplicationComponentNodeId() {
        return applicationComponentNodeId;
    }

    public void setApplicationComponentNodeId(long applicationComponentNodeId) {
        this.applicationComponentNodeId = applicationComponentNodeId;
    }

    /**
     * Under JavaBeans naming, this getter gives the boolean property "hasDeepDiveData". Renaming
     * it changes that property name.
     */
    public boolean isHasDeepDiveData() {
        return hasDeepDiveData;
    }

    public void setHasDeepDiveData(boolean hasDeepDiveData) {
        this.hasDeepDiveData = hasDeepDiveData;
    }

    /**
     * Gives the property "hasDeepDiveAllocationData" the same way; keep it in step with its
     * setter.
     */
    public boolean isHasDeepDiveAllocationData() {
        return hasDeepDiveAllocationData;
    }

    public void setHasDeepDiveAllocationData(boolean hasDeepDiveAllocationData) {
        this.hasDeepDiveAllocationData = hasDeepDiveAllocationData;
    }

    public String getRequestGUID() {
        return requestGUID;
    }

    public void setRequestGUID(String requestGUID) {
        this.requestGUID = requestGUID;
    }

    public long getTimeTakenInMilliSecs() {
        return timeTakenInMilliSecs;
    }

    public void setTimeTakenInMilliSecs(long timeTakenInMilliSecs) {
        this.timeTakenInMilliSecs = timeTakenInMilliSecs;
    }

    public long getServerStartTime() {
        return serverStartTime;
    }

    public void setServerStartTime(long serverStartTime) {
        this.serverStartTime = serverStartTime;
    }

    public long getLocalStartTime() {
        return localStartTime;
    }

    public void setLocalStartTime(long localStartTime) {
        this.localStartTime = localStartTime;
    }

    public boolean isAsyncActivity() {
        return asyncActivity;
    }

    public void setAsyncActivity(boolean asyncActivity) {
        this.asyncActivity = asyncActivity;
    }

    @Override
    public String toString() {
        // Prints every field, including the full summary text.
        return "ProcessSnapshotDataSummary[" + "summary=" + summary + ", " + "snapshotRequestID=" + snapshotRequestID + ", " + "applicationId=" + applicationId + ", " + "applicationComponentId=" + applicationComponentId + ", " + "applicationComponentNodeId=" + applicationComponentNodeId + ", " + "hasDeepDiveData=" + hasDeepDiveData + ", " + "hasDeepDiveAllocationData=" + hasDeepDiveAllocationData + ", " + "requestGUID=" + requestGUID + ", " + "timeTakenInMilliSecs=" + timeTakenInMilliSecs + ", " + "serverStartTime=" + serverStartTime + ", " + "localStartTime=" + localStartTime + ", " + "asyncActivity=" + asyncActivity + "]";
    }
}

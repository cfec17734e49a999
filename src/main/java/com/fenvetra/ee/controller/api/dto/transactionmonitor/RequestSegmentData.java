package com.fenvetra.ee.controller.api.dto.transactionmonitor;

import com.fenvetra.ee.controller.api.dto.SingularitySerializable;
import com.fenvetra.ee.controller.api.dto.NameValuePair;

/**
 * The data of one request segment (a business transaction's part on one node) sent with a snapshot.
 */
public class RequestSegmentData implements SingularitySerializable {

    private static final long serialVersionUID = 1L;

    private long businessTransactionId;

    private long applicationComponentId;

    private long applicationComponentNodeId;

    private String requestGUID;

    private long serverStartTime;

    private long localStartTime;

    /**
     * Milliseconds, going by the name. It stays 0 until set.
     */
    private long timeTakenInMilliSecs;

    private String userExperience;

    /**
     * Set separately from delayedDeepDive; nothing here clears the offset when that flag is false.
     */
    private long delayedDeepDiveOffSet;

    private boolean delayedDeepDive;

    private String stallDump;

    /**
     * Held as a String, while CallerStack holds its thread id as a long.
     */
    private String threadID;

    private String threadName;

    private String summary;

    /**
     * The array getters and setters hand over the arrays themselves. Every array field is null
     * until set.
     */
    private SnapshotExitCall[] snapshotExitCalls;

    /**
     * Set separately from firstInChain; nothing here derives one from the other.
     */
    private String callChain;

    /**
     * False until set.
     */
    private boolean firstInChain;

    private NameValuePair[] businessData;

    /**
     * Under JavaBeans naming, getURL and setURL form the property "URL", and getUrl forms a
     * separate read-only property "url". Bean-based tools therefore see two properties.
     */
    private String URL;

    private String httpSessionID;

    /**
     * Being an array, it can hold the same name more than once, as can httpParameters and
     * businessData.
     */
    private NameValuePair[] cookies;

    private NameValuePair[] httpParameters;

    /**
     * Typed TransactionSnapshotData, unlike the field of the same name in ProcessSnapshotData,
     * which holds ProcessCallGraphData.
     */
    private TransactionSnapshotData snapshotData;

    public RequestSegmentData() {
    }

    public long getBusinessTransactionId() {
        return businessTransactionId;
    }

    public void setBusinessTransactionId(long businessTransactionId) {
        this.businessTransactionId = businessTransactionId;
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

    public String getRequestGUID() {
        return requestGUID;
    }

    public void setRequestGUID(String requestGUID) {
        this.requestGUID = requestGUID;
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

    public long getTimeTakenInMilliSecs() {
        return timeTakenInMilliSecs;
    }

    public void setTimeTakenInMilliSecs(long timeTakenInMilliSecs) {
        this.timeTakenInMilliSecs = timeTakenInMilliSecs;
    }

    public String getUserExperience() {
        return userExperience;
    }

    public void setUserExperience(String userExperience) {
        this.userExperience = userExperience;
    }

    public long getDelayedDeepDiveOffSet() {
        return delayedDeepDiveOffSet;
    }

    public void setDelayedDeepDiveOffSet(long delayedDeepDiveOffSet) {
        this.delayedDeepDiveOffSet = delayedDeepDiveOffSet;
    }

    public boolean isDelayedDeepDive() {
        return delayedDeepDive;
    }

    public void setDelayedDeepDive(boolean delayedDeepDive) {
        this.delayedDeepDive = delayedDeepDive;
    }

    public String getStallDump() {
        return stallDump;
    }

    public void setStallDump(String stallDump) {
        this.stallDump = stallDump;
    }

    public String getThreadID() {
        return threadID;
    }

    public void setThreadID(String threadID) {
        this.threadID = threadID;
    }

    public String getThreadName() {
        return threadName;
    }

    public void setThreadName(String threadName) {
        this.threadName = threadName;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public SnapshotExitCall[] getSnapshotExitCalls() {
        return snapshotExitCalls;
    }

    public void setSnapshotExitCalls(SnapshotExitCall[] snapshotExitCalls) {
        this.snapshotExitCalls = snapshotExitCalls;
    }

    public String getCallChain() {
        return callChain;
    }

    public void setCallChain(String callChain) {
        this.callChain = callChain;
    }

    public boolean isFirstInChain() {
        return firstInChain;
    }

    public void setFirstInChain(boolean firstInChain) {
        this.firstInChain = firstInChain;
    }

    public NameValuePair[] getBusinessData() {
        return businessData;
    }

    public void setBusinessData(NameValuePair[] businessData) {
        this.businessData = businessData;
    }

    public String getURL() {
        return URL;
    }

    /**
     * The parameter shadows the field of the same name, so the field needs "this.".
     */
    public void setURL(String URL) {
        this.URL = URL;
    }

    public String getHttpSessionID() {
        return httpSessionID;
    }

    public void setHttpSessionID(String httpSessionID) {
        this.httpSessionID = httpSessionID;
    }

    public NameValuePair[] getCookies() {
        return cookies;
    }

    public void setCookies(NameValuePair[] cookies) {
        this.cookies = cookies;
    }

    public NameValuePair[] getHttpParameters() {
        return httpParameters;
    }

    public void setHttpParameters(NameValuePair[] httpParameters) {
        this.httpParameters = httpParameters;
    }

    public TransactionSnapshotData getSnapshotData() {
        return snapshotData;
    }

    public void setSnapshotData(TransactionSnapshotData snapshotData) {
        this.snapshotData = snapshotData;
    }

    /** The URL of the request (also readable as getUrl). */
    public String getUrl() {
        return URL;
    }

    @Override
    public String toString() {
        // Prints every field, including the stallDump text, cookie and parameter values, and the
        // nested snapshot data.
        return "RequestSegmentData[" + "businessTransactionId=" + businessTransactionId + ", " + "applicationComponentId=" + applicationComponentId + ", " + "applicationComponentNodeId=" + applicationComponentNodeId + ", " + "requestGUID=" + requestGUID + ", " + "serverStartTime=" + serverStartTime + ", " + "localStartTime=" + localStartTime + ", " + "timeTakenInMilliSecs=" + timeTakenInMilliSecs + ", " + "userExperience=" + userExperience + ", " + "delayedDeepDiveOffSet=" + delayedDeepDiveOffSet + ", " + "delayedDeepDive=" + delayedDeepDive + ", " + "stallDump=" + stallDump + ", " + "threadID=" + threadID + ", " + "threadName=" + threadName + ", " + "summary=" + summary + ", " + "snapshotExitCalls=" + java.util.Arrays.toString(snapshotExitCalls) + ", " + "callChain=" + callChain + ", " + "firstInChain=" + firstInChain + ", " + "businessData=" + java.util.Arrays.toString(businessData) + ", " + "URL=" + URL + ", " + "httpSessionID=" + httpSessionID + ", " + "cookies=" + java.util.Arrays.toString(cookies) + ", " + "httpParameters=" + java.util.Arrays.toString(httpParameters) + ", " + "snapshotData=" + snapshotData + "]";
    }
}

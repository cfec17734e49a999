package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

/**
 * The trace of a call that came in from another application (or another account): where it came
 * from (account, application, component, backend, exit type), which BT it joins here and, once
 * known, the BT it started downstream. It is kept on the thread's BT context and reported as a
 * cross application call.
 */
public class CrossAppBreadCrumb
{
    /** Whether the calling application is in another account reached through federation. */
    public enum CrossAppCorrelationType
    {
        INTER_ACCOUNT,
        FEDERATED
    }

    public enum CallType
    {
        SYNC,
        ASYNC
    }

    /**
     * The fields from here to callType describe where the call came from and where it joins. Each
     * is fixed at construction and stored without null checks.
     */
    private final CrossAppCorrelationType crossAppCorrelationType;
    private final String fromAccountGuid;
    private final String fromAppId;
    private final String backendId;
    private final TransactionExitPointType exitType;
    private final String exitSubType;
    private final String fromComponent;
    private final String btid;
    private final String toComponent;
    private final CallType callType;
    /**
     * Volatile and null until set, since these are filled in later, possibly on another thread,
     * once the downstream BT and parent guids are known.
     */
    private volatile String downstreamBTid;
    private volatile String parentTranGUID;
    private volatile String parentExitGUID;
    /**
     * False until set.
     */
    private volatile boolean snapshotEnabledForCrossAppBT;

    public CrossAppBreadCrumb(CrossAppCorrelationType crossAppCorrelationType, String fromAccountGuid, String fromAppId, String backendId,
                              TransactionExitPointType exitType, String exitSubType, String fromComponent, String btid,
                              String toComponent, CallType callType)
    {
        this.crossAppCorrelationType = crossAppCorrelationType;
        this.fromAccountGuid = fromAccountGuid;
        this.fromAppId = fromAppId;
        this.backendId = backendId;
        this.exitType = exitType;
        this.exitSubType = exitSubType;
        this.fromComponent = fromComponent;
        this.btid = btid;
        this.toComponent = toComponent;
        this.callType = callType;
    }

    public CrossAppCorrelationType getCrossAppCorrelationType()
    {
        return crossAppCorrelationType;
    }

    public String getFromAccountGuid()
    {
        return fromAccountGuid;
    }

    public String getFromAppId()
    {
        return fromAppId;
    }

    public String getBackendId()
    {
        return backendId;
    }

    public TransactionExitPointType getExitType()
    {
        return exitType;
    }

    public String getExitSubType()
    {
        return exitSubType;
    }

    public String getFromComponent()
    {
        return fromComponent;
    }

    public String getBtid()
    {
        return btid;
    }

    public String getToComponent()
    {
        return toComponent;
    }

    public CallType getCallType()
    {
        return callType;
    }

    public String getDownstreamBTid()
    {
        return downstreamBTid;
    }

    public void setDownstreamBTid(String downstreamBTid)
    {
        this.downstreamBTid = downstreamBTid;
    }

    public String getParentTranGUID()
    {
        return parentTranGUID;
    }

    public void setParentTranGUID(String parentTranGUID)
    {
        this.parentTranGUID = parentTranGUID;
    }

    public String getParentExitGUID()
    {
        return parentExitGUID;
    }

    public void setParentExitGUID(String parentExitGUID)
    {
        this.parentExitGUID = parentExitGUID;
    }

    public boolean isSnapshotEnabledForCrossAppBT()
    {
        return snapshotEnabledForCrossAppBT;
    }

    public void setSnapshotEnabledForCrossAppBT(boolean snapshotEnabledForCrossAppBT)
    {
        this.snapshotEnabledForCrossAppBT = snapshotEnabledForCrossAppBT;
    }

    @Override
    public String toString()
    {
        // Leaves out the downstream BT id, the parent guids and the snapshot flag, so two crumbs
        // that differ only in those print the same.
        return "CrossAppBreadCrumb{" + crossAppCorrelationType + ", from account " + fromAccountGuid + " app " + fromAppId
                + " component " + fromComponent + " over " + exitType + "/" + exitSubType + " backend " + backendId + " to "
                + toComponent + ", btid " + btid + ", " + callType + "}";
    }
}

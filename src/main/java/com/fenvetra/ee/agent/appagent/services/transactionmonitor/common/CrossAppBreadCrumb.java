package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

public class CrossAppBreadCrumb
{
    private String fromAppId;
    private String fromComponent;
    private String toComponent;
    private CrossAppBreadCrumb.CallType callType;
    private String exitSubType;
    private String parentTranGUID;
    private String parentExitGUID;
    private boolean snapshotEnabledForCrossAppBT;
    private String downstreamBTid;
    private String fromAccountGuid;
    private CrossAppBreadCrumb.CrossAppCorrelationType crossAppCorrelationType;
    private String backendId;
    private TransactionExitPointType exitType;
    private String btid;

    public enum CallType
    {
    }

    public enum CrossAppCorrelationType
    {
    }

    public static Object CrossAppCorrelationType;
    public static Object CallType;
    public String getFromAppId()
    {
        return fromAppId;
    }

    public String getFromComponent()
    {
        return fromComponent;
    }

    public String getToComponent()
    {
        return toComponent;
    }

    public CrossAppBreadCrumb.CallType getCallType()
    {
        return callType;
    }

    public String getExitSubType()
    {
        return exitSubType;
    }

    public void setParentTranGUID(String parentTranGUID)
    {
        this.parentTranGUID = parentTranGUID;
    }

    public void setParentExitGUID(String parentExitGUID)
    {
        this.parentExitGUID = parentExitGUID;
    }

    public void setSnapshotEnabledForCrossAppBT(boolean snapshotEnabledForCrossAppBT)
    {
        this.snapshotEnabledForCrossAppBT = snapshotEnabledForCrossAppBT;
    }

    public void setDownstreamBTid(String downstreamBTid)
    {
        this.downstreamBTid = downstreamBTid;
    }

    public String getFromAccountGuid()
    {
        return fromAccountGuid;
    }

    public CrossAppBreadCrumb.CrossAppCorrelationType getCrossAppCorrelationType()
    {
        return crossAppCorrelationType;
    }

    public String getBackendId()
    {
        return backendId;
    }

    public TransactionExitPointType getExitType()
    {
        return exitType;
    }

    public String getBtid()
    {
        return btid;
    }

    public String getDownstreamBTid()
    {
        return downstreamBTid;
    }

    public Object getParentTranGUID()
    {
        return parentTranGUID;
    }

    public Object getParentExitGUID()
    {
        return parentExitGUID;
    }
}

package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.AgentBusinessTransaction;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spi.IErrorObject;
import com.fenvetra.ee.agent.util.collection.hppc.LongArrayList;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.RequestUserExperience;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * What a snapshot records about the segment it was taken of: BT, request guid, threshold result
 * and user experience, thread, timing, errors, data gatherers and user data, service endpoints.
 */
public class CurrentSegmentData
{
    private final AgentBusinessTransaction businessTransaction;
    private final String requestGuid;
    private final ThresholdCompareResult thresholdCompareResult;
    private RequestUserExperience userExperience;
    private boolean async;
    private boolean snapshotEnabled;
    private long localStartTime;
    private long cpuTimeTakenNanos;
    private String threadID;
    private String threadName;
    private String summary;
    /**
     * Collections start as shared immutable empty values, and the setters turn null back into
     * them. These getters therefore never return null, but adding to the default value throws
     * UnsupportedOperationException.
     */
    private Collection<IErrorObject> errors = Collections.emptyList();
    private List<IRequestDataGatherer> dataGatherers = Collections.emptyList();
    private Map<String, String> userData = Collections.emptyMap();
    /**
     * Unlike the collections above, this has no default and stays null until it is set.
     */
    private LongArrayList serviceEndPoints;

    public CurrentSegmentData(AgentBusinessTransaction businessTransaction, String requestGuid, ThresholdCompareResult thresholdCompareResult)
    {
        this.businessTransaction = businessTransaction;
        this.requestGuid = requestGuid;
        this.thresholdCompareResult = thresholdCompareResult;
        // Without a threshold result the request counts as NORMAL. setUserExperience can override
        // either value later.
        this.userExperience = thresholdCompareResult == null ? RequestUserExperience.NORMAL
                : ThresholdCompareResult.convertToRequestUserExperience(thresholdCompareResult.getResult());
    }

    public AgentBusinessTransaction getBusinessTransaction()
    {
        return businessTransaction;
    }

    public String getRequestGuid()
    {
        return requestGuid;
    }

    public ThresholdCompareResult getThresholdCompareResult()
    {
        return thresholdCompareResult;
    }

    public RequestUserExperience getUserExperience()
    {
        return userExperience;
    }

    public void setUserExperience(RequestUserExperience userExperience)
    {
        this.userExperience = userExperience;
    }

    public boolean isAsync()
    {
        return async;
    }

    public void setAsync(boolean async)
    {
        this.async = async;
    }

    public boolean isSnapshotEnabled()
    {
        return snapshotEnabled;
    }

    public void setSnapshotEnabled(boolean snapshotEnabled)
    {
        this.snapshotEnabled = snapshotEnabled;
    }

    public long getLocalStartTime()
    {
        return localStartTime;
    }

    public void setLocalStartTime(long localStartTime)
    {
        this.localStartTime = localStartTime;
    }

    public long getCpuTimeTakenNanos()
    {
        return cpuTimeTakenNanos;
    }

    public void setCpuTimeTakenNanos(long cpuTimeTakenNanos)
    {
        this.cpuTimeTakenNanos = cpuTimeTakenNanos;
    }

    public String getThreadID()
    {
        return threadID;
    }

    public void setThreadID(String threadID)
    {
        this.threadID = threadID;
    }

    public String getThreadName()
    {
        return threadName;
    }

    public void setThreadName(String threadName)
    {
        this.threadName = threadName;
    }

    public String getSummary()
    {
        return summary;
    }

    public void setSummary(String summary)
    {
        this.summary = summary;
    }

    public Collection<IErrorObject> getErrors()
    {
        return errors;
    }

    public void setErrors(Collection<IErrorObject> errors)
    {
        // Null becomes the shared empty list. A non-null collection is kept as given, not copied.
        this.errors = errors == null ? Collections.<IErrorObject>emptyList() : errors;
    }

    public List<IRequestDataGatherer> getDataGatherers()
    {
        return dataGatherers;
    }

    public void setDataGatherers(List<IRequestDataGatherer> dataGatherers)
    {
        this.dataGatherers = dataGatherers == null ? Collections.<IRequestDataGatherer>emptyList() : dataGatherers;
    }

    public Map<String, String> getUserData()
    {
        return userData;
    }

    public void setUserData(Map<String, String> userData)
    {
        this.userData = userData == null ? Collections.<String, String>emptyMap() : userData;
    }

    public LongArrayList getServiceEndPoints()
    {
        return serviceEndPoints;
    }

    public void setServiceEndPoints(LongArrayList serviceEndPoints)
    {
        this.serviceEndPoints = serviceEndPoints;
    }
}

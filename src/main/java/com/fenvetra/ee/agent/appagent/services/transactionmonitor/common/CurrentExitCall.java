package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.backendconfig.AgentBackendDiscoveryConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

import java.util.ArrayList;
import java.util.List;

/**
 * One exit call in progress on a thread: who started it (the originating interceptor), when, which
 * backend it goes to (component id, backend call id, exit call info) and what it did. The first
 * interceptor of a chain creates it; nested interceptors find it on the request data store and only
 * add to it. endExitCall fixes the elapsed time.
 */
public class CurrentExitCall
{
    private final Object originatingInterceptor;
    private final TransactionExitPointType exitType;
    private final String exitName;
    private final long startTimeInMillis;
    private final long startTimeInNanos;
    private final boolean timeElapsedInNanos;

    /**
     * -1 marks a call that has not ended yet; endExitCall stores a value of 0 or more. It is
     * volatile so a thread reading getElapsedTime sees the stored value once it is written.
     */
    private volatile int elapsedTime = -1;
    private String componentID;
    private String backendCallID;
    private String exitSubtype;
    private ExitCallInfo exitCallInfo;
    private AExitComponent exitComponent;
    private String detailString;
    private String exitPointContext;
    private int exitCallCounter;
    private boolean highVolume;
    private boolean customActivity;
    private boolean propogatedContext;
    private boolean disablePropogation;
    /**
     * Correlation stays on until setMatchedConfig copies the setting of a matched backend rule.
     */
    private boolean correlationEnabledByBackendConfig = true;
    private AgentBackendDiscoveryConfig matchedConfig;
    private long heapAllocationsInExit;
    private long numSocketReads;
    private long numSocketWrites;
    private long socketReadBytes;
    private long socketReadTime;
    private long socketWriteBytes;
    private long socketWriteTime;
    private List<SnapshotExitCall> nestedAsyncCalls;
    /**
     * Volatile so a metric set on one thread is visible to a thread that later reports it.
     */
    private volatile DeferredExitCallMetric deferredExitCallMetric;

    public CurrentExitCall(ATransactionExitPointInterceptor interceptor)
    {
        // Elapsed time is always measured from the nanoTime start, which is not moved by wall
        // clock changes. The millisecond start is only handed out by its getter.
        this(interceptor, interceptor.getExitPointType(), interceptor.getExitPointName(),
                System.currentTimeMillis(), System.nanoTime(), false);
    }

    public CurrentExitCall(AFastTransactionExitPointInterceptor interceptor)
    {
        this(interceptor, interceptor.getExitPointType(), interceptor.getExitPointName(),
                System.currentTimeMillis(), System.nanoTime(), false);
    }

    /**
     * For a call that started on another thread: the timing runs from the given start.
     */
    public CurrentExitCall(AFastTransactionExitPointInterceptor interceptor, long startTimeInMS, long startTimeInNS)
    {
        this(interceptor, interceptor.getExitPointType(), interceptor.getExitPointName(),
                startTimeInMS, startTimeInNS, false);
    }

    /**
     * The subtype starts as the exit type's enum name, or null without a type. setExitCallInfo or
     * setExitSubtype may replace it later.
     */
    protected CurrentExitCall(Object originatingInterceptor, TransactionExitPointType exitType, String exitName,
                              long startTimeInMillis, long startTimeInNanos, boolean timeElapsedInNanos)
    {
        this.originatingInterceptor = originatingInterceptor;
        this.exitType = exitType;
        this.exitName = exitName;
        this.exitSubtype = exitType == null ? null : exitType.name();
        this.startTimeInMillis = startTimeInMillis;
        this.startTimeInNanos = startTimeInNanos;
        this.timeElapsedInNanos = timeElapsedInNanos;
    }

    /**
     * Whether the given interceptor (or the state it returned at begin) started this call. Only
     * the originating call ends the exit call and reports it.
     */
    public boolean isOriginatingCall(Object interceptorOrState)
    {
        // A begin that returned this call itself as its state also counts as the originating call.
        return interceptorOrState == originatingInterceptor
                || (interceptorOrState instanceof CurrentExitCall && interceptorOrState == this);
    }

    /**
     * Fixes the elapsed time. A second call keeps the first value.
     */
    public void endExitCall()
    {
        // A negative value means the call has not ended. A second call returns here, so the first
        // measured value stays.
        if (elapsedTime >= 0)
        {
            return;
        }
        if (timeElapsedInNanos)
        {
            // Capped before the int cast so a long call cannot wrap to a negative value. In
            // nanoseconds the cap is 2,147,483,647 ns, about 2.1 seconds.
            elapsedTime = (int) Math.min(Integer.MAX_VALUE, System.nanoTime() - startTimeInNanos);
        }
        else
        {
            // Integer division truncates: 1,500,000 ns gives 1 ms. The cap here is about 24.8
            // days.
            elapsedTime = (int) Math.min(Integer.MAX_VALUE, (System.nanoTime() - startTimeInNanos) / 1000000L);
        }
    }

    /**
     * The time the call took, in milliseconds (nanoseconds when isTimeElapsedInNanos); while the
     * call is still running, the time so far.
     */
    public int getElapsedTime()
    {
        if (elapsedTime >= 0)
        {
            return elapsedTime;
        }
        // While the call is still running the value is computed fresh on each read and is never
        // stored.
        long nanos = System.nanoTime() - startTimeInNanos;
        return (int) Math.min(Integer.MAX_VALUE, timeElapsedInNanos ? nanos : nanos / 1000000L);
    }

    public boolean isTimeElapsedInNanos()
    {
        return timeElapsedInNanos;
    }

    public long getStartTimeInMillis()
    {
        return startTimeInMillis;
    }

    public long getStartTimeInNanos()
    {
        return startTimeInNanos;
    }

    /**
     * A backend is known once either a component id, a backend call id or exit call info is set.
     */
    public boolean hasHostInfo()
    {
        return componentID != null || backendCallID != null || exitCallInfo != null;
    }

    public String getComponentID()
    {
        return componentID;
    }

    public void setComponentID(String componentID)
    {
        this.componentID = componentID;
    }

    /**
     * The component id as a snapshot exit call names it: foreign application ids get "App:".
     */
    public String getComponentIDForSnapshotExitCall()
    {
        // Falls back to the backend call id when no component id is set. The "App:" prefix depends
        // only on the exit component.
        String id = componentID != null ? componentID : backendCallID;
        if (id != null && isComponentIsAForeignAppId())
        {
            return "App:" + id;
        }
        return id;
    }

    public String getBackendCallID()
    {
        return backendCallID;
    }

    public void setBackendCallID(String backendCallID)
    {
        this.backendCallID = backendCallID;
    }

    public ExitCallInfo getExitCallInfo()
    {
        return exitCallInfo;
    }

    public void setExitCallInfo(ExitCallInfo exitCallInfo)
    {
        this.exitCallInfo = exitCallInfo;
        // A null info, or one without a subtype, keeps the current subtype.
        if (exitCallInfo != null && exitCallInfo.getExitPointSubtype() != null)
        {
            this.exitSubtype = exitCallInfo.getExitPointSubtype();
        }
    }

    public AExitComponent getExitComponent()
    {
        return exitComponent;
    }

    public void setExitComponent(AExitComponent exitComponent)
    {
        this.exitComponent = exitComponent;
    }

    public boolean isComponentIsAForeignAppId()
    {
        return exitComponent != null && exitComponent.isComponentIsAForeignAppId();
    }

    public TransactionExitPointType getExitType()
    {
        return exitType;
    }

    public String getExitName()
    {
        return exitName;
    }

    public String getExitSubtype()
    {
        return exitSubtype;
    }

    public void setExitSubtype(String exitSubtype)
    {
        this.exitSubtype = exitSubtype;
    }

    public String getDetailString()
    {
        return detailString;
    }

    public void setDetailString(String detailString)
    {
        this.detailString = detailString;
    }

    /**
     * Context text for errors of this call (for example the backend display name).
     */
    public String getExitPointContext()
    {
        if (exitPointContext != null)
        {
            return exitPointContext;
        }
        // Order: the explicit context, then the backend display name, then the detail string. The
        // result may be null.
        return exitCallInfo != null ? exitCallInfo.getDisplayName() : detailString;
    }

    public void setExitPointContext(String exitPointContext)
    {
        this.exitPointContext = exitPointContext;
    }

    public int getExitCallCounter()
    {
        return exitCallCounter;
    }

    public void setExitCallCounter(int exitCallCounter)
    {
        this.exitCallCounter = exitCallCounter;
    }

    public boolean isHighVolume()
    {
        return highVolume;
    }

    public void setHighVolume(boolean highVolume)
    {
        this.highVolume = highVolume;
    }

    public boolean isCustomActivity()
    {
        return customActivity;
    }

    public void setCustomActivity(boolean customActivity)
    {
        this.customActivity = customActivity;
    }

    public boolean hasPropogatedContext()
    {
        return propogatedContext;
    }

    public void setPropogatedContext(boolean propogatedContext)
    {
        this.propogatedContext = propogatedContext;
    }

    public boolean isDisablePropogation()
    {
        return disablePropogation;
    }

    public void setDisablePropogation(boolean disablePropogation)
    {
        this.disablePropogation = disablePropogation;
    }

    public boolean isCorrelationEnabledByBackendConfig()
    {
        return correlationEnabledByBackendConfig;
    }

    public void setCorrelationEnabledByBackendConfig(boolean correlationEnabledByBackendConfig)
    {
        this.correlationEnabledByBackendConfig = correlationEnabledByBackendConfig;
    }

    /**
     * The backend discovery rule that matched this call, which says how the backend is named.
     */
    public AgentBackendDiscoveryConfig getMatchedConfig()
    {
        return matchedConfig;
    }

    public void setMatchedConfig(AgentBackendDiscoveryConfig matchedConfig)
    {
        this.matchedConfig = matchedConfig;
        // A null config clears the match but leaves the correlation flag as it was.
        if (matchedConfig != null)
        {
            this.correlationEnabledByBackendConfig = matchedConfig.isCorrelationEnabled();
        }
    }

    public long getHeapAllocationsInExit()
    {
        return heapAllocationsInExit;
    }

    public void setHeapAllocationsInExit(long heapAllocationsInExit)
    {
        this.heapAllocationsInExit = heapAllocationsInExit;
    }

    /**
     * Adds socket activity seen while the call ran.
     */
    public void addSocketRead(long bytes, long time)
    {
        // Counts one read per call. Bytes and time are summed as given, in the caller's units.
        numSocketReads++;
        socketReadBytes += bytes;
        socketReadTime += time;
    }

    public void addSocketWrite(long bytes, long time)
    {
        numSocketWrites++;
        socketWriteBytes += bytes;
        socketWriteTime += time;
    }

    public long getNumSocketReads()
    {
        return numSocketReads;
    }

    public long getNumSocketWrites()
    {
        return numSocketWrites;
    }

    public long getSocketReadBytes()
    {
        return socketReadBytes;
    }

    public long getSocketReadTime()
    {
        return socketReadTime;
    }

    public long getSocketWriteBytes()
    {
        return socketWriteBytes;
    }

    public long getSocketWriteTime()
    {
        return socketWriteTime;
    }

    /**
     * Async calls started inside this call while a snapshot was running.
     */
    public synchronized void addNestedAsyncCall(SnapshotExitCall nested)
    {
        // The list is created on first use, so calls without nested async calls carry no list.
        if (nestedAsyncCalls == null)
        {
            nestedAsyncCalls = new ArrayList<SnapshotExitCall>();
        }
        nestedAsyncCalls.add(nested);
    }

    public synchronized boolean hasNestedAsyncCallsWhenSnapshotIsEnabled()
    {
        return nestedAsyncCalls != null && !nestedAsyncCalls.isEmpty();
    }

    public synchronized List<SnapshotExitCall> getNestedAsyncCallsWhenSnapshotIsEnabled()
    {
        // Returns null until a nested call has been added, and the list itself rather than a copy.
        return nestedAsyncCalls;
    }

    /**
     * The metric of an exit call whose backend was not known when it ended; it is reported once
     * the backend is registered.
     */
    public DeferredExitCallMetric getDeferredExitCallMetric()
    {
        return deferredExitCallMetric;
    }

    public void setDeferredExitCallMetric(DeferredExitCallMetric deferredExitCallMetric)
    {
        this.deferredExitCallMetric = deferredExitCallMetric;
    }

    @Override
    public String toString()
    {
        return getClass().getSimpleName() + "[type=" + exitType + ", name=" + exitName + ", componentID=" + componentID
                + ", backendCallID=" + backendCallID + ", exitCallInfo=" + exitCallInfo + "]";
    }
}

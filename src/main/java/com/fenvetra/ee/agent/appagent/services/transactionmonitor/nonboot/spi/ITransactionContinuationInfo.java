/*
 * Declares what a continuing transaction carries from the segment that started it: the request
 * guid, the caller chain, snapshot and dev-mode flags, the BT id, a skew-adjusted origin time, a
 * trace context and an OtelSpan. The snapshot sequence members give both the primary sequence
 * string and a newly generated one for a child segment. An IAgentAtomicInteger async segment
 * counter can be passed on through its getter and setter.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi;

import com.appdynamics.opentelemetry.api.OtelSpan;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContext;
import com.fenvetra.ee.controller.api.dto.AsyncTransactionConfig;
import com.fenvetra.ee.util.spi.IAgentAtomicInteger;

import java.util.List;
import java.util.Set;

public interface ITransactionContinuationInfo
{
    String getRequestGuid();

    List<ComponentLink> getCallerChain();

    void setCallerChain(List<ComponentLink> callerComponentList);

    boolean isSnapshotEnabled();

    void setSnapshotEnabled(boolean snapshotEnabled);
    
    boolean isDevModeEnabled();

    void setDevModeEnabled(boolean enableDevMode);

    /**
     * markForMultipleUse takes no argument and returns nothing, so it only changes the object's
     * own state.
     */
    void markForMultipleUse();
    
    String getPrimarySnapshotSequenceString();

    String generateChildSegmentSnapshotSequenceString();

    String getSkewAdjustedOriginTimeStamp();

    void setSkewAdjustedOriginTimeStamp(String skewAdjustedOriginTimeStamp);

    long getBtID();

    void setBtID(long btID);

    boolean isDisableDownStreamTxDetection();

    boolean isDoNotResolve();

    void setDoNotResolve(boolean doNotResolve);

    void setAsyncTransactionConfigs(Set<AsyncTransactionConfig> asyncTransactionConfigs);

    IAgentAtomicInteger getAsyncSegmentCounter();

    void setAsyncSegmentCounter(IAgentAtomicInteger counter);

    void setFromDispatchHandOff(boolean b);

    boolean isFromDispatchHandOff();

    TraceContext getTraceContext();

    void setTraceContext(TraceContext traceContext);

    /**
     * The OtelSpan has a getter but no setter here, unlike the trace context above.
     */
    OtelSpan getOtelSpan();

}

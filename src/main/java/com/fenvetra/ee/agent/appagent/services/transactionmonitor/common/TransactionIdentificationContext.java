/*
 * Holds the changing identity of a running transaction segment: the business transaction id,
 * request guid, caller chain of component links, snapshot sequence string, timestamps, async
 * latency configuration, trace context and an OpenTelemetry span. The public constructor takes all
 * of this from a current transaction context. The copy constructor duplicates another instance,
 * giving it new counter objects and a cloned caller chain, and both constructors go through
 * initialize. Sequence strings for child segments and downstream exit calls are built by appending
 * a pipe and a counter to the primary string. Two instances are equal only if they are the same
 * instance, while the hash code comes from the request guid.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.appdynamics.opentelemetry.api.NoOpSpan;
import com.appdynamics.opentelemetry.api.OtelSpan;
import com.fenvetra.ee.agent.appagent.kernel.LifeCycleManager;
import com.fenvetra.ee.agent.appagent.kernel.ServiceComponent;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation.AsyncTimestamp;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation.ETELatencyTimestamp;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.CustomActivityUtil;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.TransactionCorrelator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.AgentBusinessTransaction;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ComponentLink;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionContinuationInfo;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.AsyncTransactionConfig;
import com.fenvetra.ee.controller.api.dto.AsyncTransactionConfigType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.util.collections.EqualsUtil;
import com.fenvetra.ee.util.javaspecific.atomic.AgentAtomicIntegerImpl;
import com.fenvetra.ee.util.javaspecific.atomic.AgentAtomicLongImpl;
import com.fenvetra.ee.util.spi.IAgentAtomicInteger;
import com.fenvetra.ee.util.spi.IAgentAtomicLong;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Set;

/**
 * Mutable class used by internal TM code to manage a transaction's identity as it executes.
 */
public class TransactionIdentificationContext implements ITransactionIdentifier, ITransactionContinuationInfo {
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.TransactionIdentificationContext");

    /**
     * Shared by all instances. Each construction takes the next value into
     * uniqueValueForEqualsComparison, so separately built instances get distinct values.
     */
    static IAgentAtomicLong sequence = new AgentAtomicLongImpl(0L);

    /**
     * One shared instance built by the no-argument constructor, so its guid is null and every
     * other field keeps its default.
     */
    public final static TransactionIdentificationContext disableDownStreamTxDetectionMarker = new TransactionIdentificationContext();
    private final String requestGuid;
    private List<ComponentLink> callerChain;
    private boolean snapshotEnabled;
    private boolean devModeEnabled;
    private boolean disableDownStreamTxDetection;
    private OtelSpan otelSpan;
    /**
     * Base string for segment and exit-call identification.
     * prepareSnapshotSequenceStringForDownstream overwrites it with a suffixed form, so suffixes
     * build up across calls.
     */
    private String primarySnapshotSequenceString;
    // If set to true, each child segment gets its own synthesized snapshot sequence string instead of reusing the primary one
    private boolean isMarkedForReuse;
    /**
     * Counts calls to generateChildSegmentSnapshotSequenceString, starting from 0. initialize
     * never sets it, so a copied context starts again at 0.
     */
    private IAgentAtomicInteger childCounter = new AgentAtomicIntegerImpl(0);
    private String skewAdjustedOriginTimeStamp;
    private long btID;
    /**
     * Volatile, so a timestamp set on one thread is visible to other threads that read it.
     */
    private volatile AsyncTimestamp asyncTimestamp;
    private volatile ETELatencyTimestamp eteLatencyTimestamp;
    private String addRegisteredName;
    /**
     * Taken once per instance from the shared sequence and used as the identity key in equals.
     */
    private final long uniqueValueForEqualsComparison = sequence.getAndIncrement();
    /**
     * Computed once from the final requestGuid, so it cannot drift from the guid it was derived
     * from.
     */
    private final int cachedHashCode;
    /**
     * Filled lazily by getRequestGuidOrCorrelationHeader and never reset afterwards, even if the
     * caller chain or the sequence string later changes.
     */
    private String cachedCorrelationHeader = null;
    /** Requests should not be resolved to a BT. They just represent a segment. */
    private boolean doNotResolve;
    /**
     * Weak, so this context does not keep the exit call reachable. getAsyncExitCall returns null
     * once the exit call is collected.
     */
    private WeakReference<SnapshotExitCall> asyncExitCallWeakRef;

    /**
     * Starts at 1. The public constructor passes this same object to initialize, so it stays this
     * instance's own counter. The copy constructor replaces it with a new counter that holds the
     * source's current value.
     */
    private IAgentAtomicInteger retentionCount = new AgentAtomicIntegerImpl(1);
    private AgentBusinessTransaction agentBusinessTransaction;
    private Set<AsyncTransactionConfig> asyncTransactionConfigs;
    /**
     * In the public constructor this is the same counter object as the CTC's in-process segment
     * counter, so changes are shared with it. A copy gets a separate counter, so its changes do
     * not reach the source.
     */
    private IAgentAtomicInteger asyncSegmentCount;
    private boolean fromDispatchHandOff;
    /**
     * Points at the earliest context in the chain. A copy shares this same WeakReference object.
     */
    private WeakReference<ICurrentTransactionContext> originalCTC;
    private TraceContext traceContext;

    public TransactionIdentificationContext( final ICurrentTransactionContext requestCTC,
                                             final boolean isDisableDownStreamDetection,
                                             final boolean cloneCallerChain,
                                             final String reqeustGuid)
    {
        // Prefer the CTC's original context so that nested contexts still refer back to the first
        // one. If there is none, refer to requestCTC itself.
        final WeakReference<ICurrentTransactionContext> ctcWeakReference;
        if (requestCTC.getOriginalCTC() != null) {
            ctcWeakReference = new WeakReference(requestCTC.getOriginalCTC());
        } else {
            ctcWeakReference = new WeakReference<ICurrentTransactionContext>(requestCTC);
        }
        // The span is looked up in order: first the SDK's current span, when an injector exists,
        // then the span of the CTC's existing identification context, and finally NoOpSpan. This
        // leaves otelSpan non-null after this constructor.
        final ServiceComponent injector = LifeCycleManager.getInjector();
        if (injector != null) {
            otelSpan = injector.getOpenTelemetryModule().getOtelSdk().peekSpan();
            if (otelSpan == null) {
                TransactionIdentificationContext tempParentContext = requestCTC.getTransactionIdentificationContext();
                if (tempParentContext != null) {
                    otelSpan = tempParentContext.getOtelSpan();
                }
            }
        }
        if (otelSpan == null) {
            otelSpan = NoOpSpan.INSTANCE;
        }
        // cloneCallerChain decides whether the CTC's caller list is cloned or shared. The
        // retentionCount argument is this instance's own counter, which was initialised to 1.
        initialize(requestCTC.getTransaction().getId(),
                   requestCTC.getCallerComponentList(),
                   requestCTC.getCorrelatedSequenceString(),
                   requestCTC.getSkewAdjustedBeginTimestamp(),
                   requestCTC.isSnapshotEnabled(),
                   requestCTC.isDevModeEnabled(),
                   cloneCallerChain,
                   requestCTC.getTransaction(),
                   isDisableDownStreamDetection,
                   requestCTC.getInProcessSegmentsCounter(),
                   retentionCount,
                   requestCTC.getTraceContext(), ctcWeakReference, otelSpan);
        // Set after initialize, because initialize never writes the final guid or the hash that
        // depends on it.
        this.requestGuid = reqeustGuid;
        cachedHashCode = calculateHashCode(this.requestGuid);
    }

    /**
     * requestGuid is copied, so the hash code matches the source's. The sequence value is fresh,
     * though, so equals between the copy and its source is false. The business transaction, trace
     * context, original-CTC reference and span are shared, not duplicated.
     */
    protected TransactionIdentificationContext(TransactionIdentificationContext other) {
        IAgentAtomicInteger otherAsyncSegmentCounter = null;
        if (other.asyncSegmentCount != null) {
            otherAsyncSegmentCounter = new AgentAtomicIntegerImpl(other.asyncSegmentCount.get());
        }
        IAgentAtomicInteger otherRetentionCount = null;
        if (other.retentionCount != null) {
            otherRetentionCount = new AgentAtomicIntegerImpl(other.retentionCount.get());
        }
        // Passing true always clones the caller chain, so edits to the copy's list do not affect
        // the source's list.
        initialize(other.btID,
                   other.callerChain,
                   other.primarySnapshotSequenceString,
                   other.skewAdjustedOriginTimeStamp,
                   other.snapshotEnabled,
                   other.devModeEnabled,
                   true,
                   other.agentBusinessTransaction,
                   other.disableDownStreamTxDetection,
                   otherAsyncSegmentCounter,
                   otherRetentionCount,
                   other.traceContext,
                   other.originalCTC,
                   other.getOtelSpan());
        this.requestGuid = other.requestGuid;
        cachedHashCode = calculateHashCode(this.requestGuid);
    }

    /**
     * Common field setup for both constructors. It leaves requestGuid and cachedHashCode to the
     * caller, since those are final and must be assigned in the constructor itself.
     */
    private void initialize(  final long btID,
                              final List<ComponentLink> callerComponentList,
                              final String correlatedSequenceString,
                              final String skewAdjustedBeginTimestamp,
                              final boolean snapshotEnabled,
                              final boolean devModeEnabled,
                              final boolean cloneCallerChain,
                              final AgentBusinessTransaction btContext,
                              final boolean disableDownStreamDetection,
                              final IAgentAtomicInteger inProcessSegmentsCounter,
                              final IAgentAtomicInteger retentionCount,
                              final TraceContext traceContext,
                              final WeakReference<ICurrentTransactionContext> originalCTC,
                              final OtelSpan otelSpan ) {

        this.disableDownStreamTxDetection = disableDownStreamDetection;
        this.btID = btID;

        // When the chain is not cloned, this context and the supplier see each other's later
        // changes to the same list.
        if (cloneCallerChain)
        {
            this.callerChain = CustomActivityUtil.clonedCallerChain(callerComponentList);
        }
        else
        {
            this.callerChain = callerComponentList;
        }

        this.primarySnapshotSequenceString = correlatedSequenceString;
        this.skewAdjustedOriginTimeStamp = skewAdjustedBeginTimestamp;
        this.snapshotEnabled = snapshotEnabled;
        this.devModeEnabled = devModeEnabled;
        this.agentBusinessTransaction = btContext;
        this.asyncSegmentCount = inProcessSegmentsCounter;
        this.retentionCount = retentionCount;
        this.originalCTC = originalCTC;
        this.traceContext = traceContext;
        this.otelSpan = otelSpan;

        // The following field need not be cloned:
        // fromDispatchHandOff, childCounter, asyncTimestamp, eteLatencyTimestamp, addRegisteredName,
        // cachedCorrelationHeader, asyncExitCallWeakRef,asyncTransactionConfigs, doNotResolve, requestGuid, uniqueValueForEqualsComparison and cachedHashCode
    }

    /**
     * Leaves callerChain, otelSpan, originalCTC and traceContext null. retentionCount still starts
     * at 1 and childCounter at 0 from their initializers, and the null guid gives the fixed
     * fallback hash code.
     */
    public TransactionIdentificationContext()
    {
        this.requestGuid = null;
        cachedHashCode = calculateHashCode(this.requestGuid);
    }

    public void setAsyncTimestamp( final AsyncTimestamp asyncTimestamp )
    {
        this.asyncTimestamp = asyncTimestamp;
    }

    public AsyncTimestamp getAsyncTimestamp()
    {
        return this.asyncTimestamp;
    }

    public ETELatencyTimestamp getETELatencyTimestamp()
    {
        return this.eteLatencyTimestamp;
    }

    public void setETELatencyTimestamp( final ETELatencyTimestamp timestamp )
    {
        this.eteLatencyTimestamp = timestamp;
    }

    public AgentBusinessTransaction getBusinessTransaction() {
        return this.agentBusinessTransaction;
    }

    public SnapshotExitCall getAsyncExitCall()
    {
        return asyncExitCallWeakRef != null ? asyncExitCallWeakRef.get() : null;
    }

    /**
     * Wraps the argument in a new weak reference each time. Passing null makes getAsyncExitCall
     * return null.
     */
    public void setAsyncExitCall( SnapshotExitCall asyncExitCall )
    {
        this.asyncExitCallWeakRef = new WeakReference<SnapshotExitCall>(asyncExitCall);
    }

    public String getAddRegisteredName()
    {
        return addRegisteredName;
    }

    public void setAddRegisteredName( String addRegisteredName )
    {
        this.addRegisteredName = addRegisteredName;
    }

    public String getRequestGuid()
    {
        return requestGuid;
    }

    public OtelSpan getOtelSpan() {
        return otelSpan;
    }

    public List<ComponentLink> getCallerChain()
    {
        return callerChain;
    }

    public void setCallerChain( List<ComponentLink> callerChain )
    {
        this.callerChain = callerChain;
    }

    public boolean isSnapshotEnabled()
    {
        return snapshotEnabled;
    }

    public void setSnapshotEnabled( boolean snapshotEnabled )
    {
        this.snapshotEnabled = snapshotEnabled;
    }

    public boolean isDevModeEnabled()
    {
        return devModeEnabled;
    }

    public void setDevModeEnabled( boolean devModeEnabled )
    {
        this.devModeEnabled = devModeEnabled;
    }

    /**
     * There is no way to undo this. Once marked, every later child segment gets a synthesized
     * suffixed string instead of the primary one.
     */
    public void markForMultipleUse() {
        this.isMarkedForReuse = true;
    }

    public String getPrimarySnapshotSequenceString()
    {
        return primarySnapshotSequenceString;
    }

    /**
     * For example, with primary "a1" and the reuse mark set, the first call returns "a1|1" and the
     * second returns "a1|2". Without the mark, every call returns "a1", and only the second call
     * logs a warning. The counter advances in both modes, so marking partway through continues
     * from the current count.
     */
    public String generateChildSegmentSnapshotSequenceString() {
        int seq = childCounter.incrementAndGet();
        if (isMarkedForReuse) {
            String newId = snapshotSequenceWithSuffix(seq);
            logger.traceParams("Synthesized child segment snapshot sequence {}", newId);
            return newId;
        } else {
            if(seq == 1) {
                //Normal operation
            } else if(seq == 2) {
                // Warn once when the primary sequence starts being shared by another segment
                logger.warn("Going to reuse "+primarySnapshotSequenceString+" for segment identification");
            }
            return primarySnapshotSequenceString;
        }
    }

    public void setPrimarySnapshotSequenceString(String snapshotSequenceString) {
        this.primarySnapshotSequenceString = snapshotSequenceString;
    }

    /**
     * This overwrites the primary string, so it affects later calls. Starting from "a1", a counter
     * of 2 gives "a1|2", and a following call with 5 gives "a1|2|5".
     */
    public void prepareSnapshotSequenceStringForDownstream(int exitCallCounter) {
        primarySnapshotSequenceString = snapshotSequenceWithSuffix(exitCallCounter);
    }

    /**
     * A null or empty primary string gives just the counter with no leading pipe: counter 3 gives
     * "3".
     */
    private String snapshotSequenceWithSuffix(int counter) {
        StringBuilder sb = new StringBuilder();
        if (primarySnapshotSequenceString != null) {
            sb.append(primarySnapshotSequenceString);
        }
        if (sb.length() > 0) {
            sb.append("|");
        }
        sb.append(counter);
        return sb.toString();
    }

    public String getSkewAdjustedOriginTimeStamp()
    {
        return skewAdjustedOriginTimeStamp;
    }

    public void setSkewAdjustedOriginTimeStamp( String skewAdjustedOriginTimeStamp )
    {
        this.skewAdjustedOriginTimeStamp = skewAdjustedOriginTimeStamp;
    }

    public long getBtID()
    {
        return btID;
    }

    public void setBtID( long btID )
    {
        this.btID = btID;
    }

    /**
     * Returns null once the referenced context has been garbage collected.
     */
    public ICurrentTransactionContext getOriginalCTC() {
        return originalCTC.get();
    }

    /**
     * Uses the same rule as TransactionIdentifier, so equal guids give equal hash codes across
     * both classes. A null guid falls back to 11.
     */
    private static int calculateHashCode(final String aRequestGuid) {
        return (aRequestGuid != null) ? aRequestGuid.hashCode() : 11;
    }

    @Override
    public final int hashCode() {
        return cachedHashCode;
    }

    @Override
    public boolean equals( Object other )
    {
        // Two contexts compare by their sequence value only, so two contexts with the same guid
        // and chain are still unequal. A TransactionIdentifier is compared by guid, caller chain
        // and primary sequence string instead.
        if ( other instanceof TransactionIdentificationContext) {
            return this.uniqueValueForEqualsComparison == ((TransactionIdentificationContext)other).uniqueValueForEqualsComparison;
        } else if (other instanceof TransactionIdentifier) {
            TransactionIdentifier _other = (TransactionIdentifier) other;
            return EqualsUtil.safeCompareStrings(requestGuid, _other.getRequestGuid()) &&
                    EqualsUtil.safeCompareCollections(callerChain, _other.getCallerChain()) &&
                    EqualsUtil.safeCompareStrings(primarySnapshotSequenceString, _other.getPrimarySnapshotSequenceString());
        } else {
            return false;
        }
    }

    public void recycle()
    {
    }

    /**
     * With no caller chain the bare guid identifies the request. Otherwise the correlation header
     * is built through TransactionCorrelator on the first call and then served from
     * cachedCorrelationHeader.
     */
    public String getRequestGuidOrCorrelationHeader()
    {
        if(callerChain == null || callerChain.isEmpty()) {
            return requestGuid;
        } else {
            if(cachedCorrelationHeader == null) {
                cachedCorrelationHeader = TransactionCorrelator.getCorrelationHeader(this);
            }
            return cachedCorrelationHeader;
        }
    }

    public boolean isDisableDownStreamTxDetection() {
        return disableDownStreamTxDetection;
    }

    public boolean isDoNotResolve() {
        return doNotResolve;
    }

    public void setDoNotResolve(boolean doNotResolve) {
        this.doNotResolve = doNotResolve;
    }

    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("[ requestGuid [")
                .append(requestGuid)
                .append("]");
        sb.append(", btID [")
                .append(btID)
                .append("]");
        sb.append(", callerChain [");
        if (callerChain != null) {
            for (int i=0; i<callerChain.size(); i++) {
                ComponentLink cl = callerChain.get(i);
                if (i>0) {
                    sb.append(", ");
                }
                sb.append(cl.toString());
            }
        }
        sb.append("]");
        sb.append(", snapshotSeqString [")
                .append(primarySnapshotSequenceString)
                .append("], snapshotEnabled [")
                .append(snapshotEnabled)
                .append("]");
        sb.append(", skewAdjustedTimestamp [")
                .append(skewAdjustedOriginTimeStamp)
                .append("]");
        sb.append(", checkAndDisableDownStreamTxDetection [")
                .append(disableDownStreamTxDetection)
                .append("]");
        sb.append(", asyncTimestamp [")
                .append(asyncTimestamp)
                .append("]");
        sb.append(" ]");
        return sb.toString();
    }

    /**
     * Writes the counter this instance currently holds. For a context built by the public
     * constructor, that is its own counter.
     */
    public void setRetentionCount(int retentionCount) {
        this.retentionCount.set(retentionCount);
    }

    /**
     * Atomic, so concurrent holders each see a distinct decremented value.
     */
    public int decrementAndGetRetentionCount() {
        return this.retentionCount.decrementAndGet();
    }

    public int getRetentionCount() {
        return this.retentionCount.get();
    }

    public Set<AsyncTransactionConfig> getAsyncTransactionConfigs() {
        return this.asyncTransactionConfigs;
    }

    public void setAsyncTransactionConfigs(Set<AsyncTransactionConfig> asyncTransactionConfig) {
        this.asyncTransactionConfigs = asyncTransactionConfig;
    }

    /**
     * True when at least one async transaction config is attached.
     */
    public boolean isDefinedETELatencyTransaction()
    {
        return this.asyncTransactionConfigs != null && this.asyncTransactionConfigs.size() > 0;
    }

    /**
     * A last-thread-on-tier config counts only if it belongs to this agent's component; see
     * isETELatencyConfigTypePresent.
     */
    public boolean isETELatencyLastThreadOnTierConfigPresent() {
        return isETELatencyConfigTypePresent(AsyncTransactionConfigType.LAST_THREAD_ON_TIER)!=null;

    }

    public boolean isETELatencyDemarcatorConfigPresent() {
        return isETELatencyConfigTypePresent(AsyncTransactionConfigType.CLASS_METHOD_DEMARCATION)!=null;
    }

    public AsyncTransactionConfig getAsyncTransactionConfigForEndOnThisTier() {
        return isETELatencyConfigTypePresent(AsyncTransactionConfigType.LAST_THREAD_ON_TIER);
    }

    /**
     * Returns the first config of the given type, or null when none match or no configs are set. A
     * LAST_THREAD_ON_TIER config also needs its application component id to match the component id
     * from the transaction monitor's configuration channel; other types accept the first type
     * match. When several configs qualify, the set's iteration order decides which one is
     * returned.
     */
    private AsyncTransactionConfig isETELatencyConfigTypePresent(AsyncTransactionConfigType configType) {
        AsyncTransactionConfig returnObject=null;
        if (this.asyncTransactionConfigs != null) {
            for (AsyncTransactionConfig nextConfig : this.asyncTransactionConfigs) {
                if (nextConfig.getConfigType() == configType) {

                    if(configType==AsyncTransactionConfigType.LAST_THREAD_ON_TIER){
                        IConfigurationChannel config = TransactionMonitoringService.getTransactionMonitor().getConfigChannel();
                        if(config.getComponentID() == nextConfig.getApplicationComponentId()){
                            returnObject = nextConfig;
                            break;
                        }
                    }else{
                        returnObject = nextConfig;
                        break;
                    }
                }
            }
        }
        return returnObject;
    }

    @Override
    public IAgentAtomicInteger getAsyncSegmentCounter() {
        return asyncSegmentCount;
    }

    @Override
    public void setAsyncSegmentCounter(IAgentAtomicInteger asyncSegmentCounter) {
        asyncSegmentCount = asyncSegmentCounter;
    }

    public void setFromDispatchHandOff(final boolean fromDispatchHandOff) {
        this.fromDispatchHandOff = fromDispatchHandOff;
    }

    public boolean isFromDispatchHandOff() {
        return fromDispatchHandOff;
    }

    @Override
    public TraceContext getTraceContext() {
        return traceContext;
    }

    @Override
    public void setTraceContext(final TraceContext traceContext) {
        this.traceContext = traceContext;
    }

    /**
     * Stores the argument as given, without the NoOpSpan fallback that the public constructor
     * applies.
     */
    public void setOtelSpan(final OtelSpan otelSpan) {
        this.otelSpan = otelSpan;
    }

}

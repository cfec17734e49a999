package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.segment;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ISegmentManager;
import com.fenvetra.ee.agent.appagent.services.resources.spi.IResource;
import com.fenvetra.ee.agent.appagent.services.resources.spi.IThreadPoolResource;
import com.fenvetra.ee.agent.appagent.services.snapshot.Snapshot;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotCluster;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotExitCallSummary;
import com.fenvetra.ee.agent.appagent.services.snapshot.callstack.RootNode;
import com.fenvetra.ee.agent.appagent.services.snapshot.policy.SnapshotPolicyHandler;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.HeaderChain;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IMatchPointPayload;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.RequestDataStoreDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ResourceUsageHolder;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ThresholdCompareResult;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionDataHandler;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionIdentificationContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.GeneralPerformanceDataHolder;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.EUMContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.exitpoint.TurboMetricDataHolder;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.AgentBusinessTransaction;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ComponentLink;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentRequestContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IRequestDataStore;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spi.ICurrentTransactionContextBase;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spi.IErrorObject;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spi.ISocketUsageReporter;
import com.fenvetra.ee.agent.util.collection.hppc.LongArrayList;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.RequestUserExperience;
import com.fenvetra.ee.util.javaspecific.atomic.AgentAtomicIntegerImpl;
import com.fenvetra.ee.util.spi.IAgentAtomicInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The context of one segment of a transaction on a thread: the BT, the caller chain it continues,
 * its request guid and correlation state, errors, snapshot, thresholds result, resources and
 * metric holders, plus the request data store of its exit calls. Created by the SegmentManager;
 * ended (endSegment) and reported when the entry point returns.
 */
public class LocalSegmentContext extends RequestDataStoreDelegate implements ICurrentTransactionContext
{
    private volatile TransactionDataHandler dataHandler;
    private volatile List<ComponentLink> callerComponentList;
    private volatile boolean continuingTransaction;
    private volatile boolean snapshotEnabled;
    private volatile boolean devModeEnabled;
    private volatile Snapshot snapshot;
    private volatile boolean doNotPropagate;
    private volatile java.lang.String transactionIdentifier;
    private volatile boolean activeTransaction;
    private volatile String activityName;
    private volatile String slowInflightRequestMessage;
    private volatile ThresholdCompareResult thresholdCompareResult;
    private volatile boolean invalidated;
    private volatile HeaderChain headerChain;
    private volatile String requestGuid;
    private volatile RequestUserExperience requestExperience;
    private volatile String stallEventMsg;
    private volatile boolean markedSlowByInflightChecker;
    private volatile String skewAdjustedBeginTimestamp;
    private volatile boolean multiThreadedTransaction;
    private volatile boolean transactionEnded;
    private volatile boolean backgroundTask;
    private volatile String glueOperationName;
    private volatile IMatchPointPayload payload;
    private volatile boolean eueHeaderAddedToResponse;
    private volatile boolean errorCodeSet;
    private volatile String correlationHeader;
    private volatile TraceContext traceContext;
    private volatile boolean doNotResolve;
    private volatile IMatchPointPayload ownerMatchPointPayload;
    private volatile int contentLength;
    private volatile TransactionIdentificationContext transactionIdentificationContext;
    private volatile long snapshotCacheId;
    private volatile RootNode rootNode;
    private volatile AgentBusinessTransaction parentBusinessTransaction;
    private volatile EUMContext eUMContext;
    private volatile boolean reportBTMetrics = true;
    private volatile boolean requiresAsyncRootNodeInCallGraph;
    private volatile String classNameAnchorForCustomRootNodeInCallGraph;
    private volatile String methodNameAnchorForCustomRootNodeInCallGraph;
    private volatile boolean eteLatencyDefinedTransaction;
    private volatile long numberOfHeapAllocations;
    /**
     * Each context starts with its own counter at 0. setInProcessSegmentsCounter can replace it so
     * that several segments count on one shared counter.
     */
    private volatile IAgentAtomicInteger inProcessSegmentsCounter = new AgentAtomicIntegerImpl(0);
    private volatile boolean componentIdCorrected;
    private volatile boolean asyncTransaction;
    private volatile boolean startOfAsync;
    private volatile boolean dispatched;
    private volatile boolean socketEventNotified;
    private volatile int totalTime;
    private volatile boolean segmentSent;
    private volatile boolean insideVertxMessageReply;
    private volatile String correlatedSequenceString;
    private volatile AgentBusinessTransaction transaction;
    private volatile ICurrentTransactionContext originalCTC;
    private volatile SnapshotCluster snapshotCluster;
    private volatile boolean metricsFlushed;
    private volatile boolean async2ContinuingTransaction;
    private volatile boolean eteLatencyReported;
    private volatile boolean snapshotEnabledForCrossAppBT;
    private volatile IThreadPoolResource associatedThreadPool;
    private volatile IResource waitingForResource;
    private volatile long waitingSince;
    private volatile long timeWaitingForThreadPool;
    private volatile long numSocketReads;
    private volatile long numSocketWrites;
    private volatile long socketReadBytes;
    private volatile long socketWriteBytes;
    private volatile long socketReadTime;
    private volatile long socketWriteTime;
    /**
     * A copy-on-write list, because errors are added while snapshot code reads them;
     * getAllSnapshotErrors hands out a copy.
     */
    private final java.util.List<IErrorObject> allSnapshotErrors = new java.util.concurrent.CopyOnWriteArrayList<IErrorObject>();
    private final java.util.Map<Long, TurboMetricDataHolder> turboMetricHolders = new java.util.concurrent.ConcurrentHashMap<Long, TurboMetricDataHolder>();
    private final java.util.Map<String, Long> resourceTimes = new java.util.concurrent.ConcurrentHashMap<String, Long>();
    private final ResourceUsageHolder resourceUsageHolder = new ResourceUsageHolder();
    /**
     * Wall-clock ms at construction. It is the node begin timestamp, and it serves as the start
     * time whenever there is no data handler.
     */
    private final long startTime = System.currentTimeMillis();
    /**
     * An empty array, so getQueryMaps always returns this zero-length array.
     */
    private final java.util.Map<String, java.util.Map<String, com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall>>[] queryMaps = newQueryMaps();

    private final ServerTransaction serverTransaction;
    private final LongArrayList serviceEndPointIds = new LongArrayList();
    private final java.util.Map<String, String> userData = new java.util.concurrent.ConcurrentHashMap<String, String>();
    private final java.util.Map<String, String> analyticsCustomData = new java.util.concurrent.ConcurrentHashMap<String, String>();
    private final java.util.List<com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IRequestDataGatherer> customDataGatherers =
            new java.util.concurrent.CopyOnWriteArrayList<com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IRequestDataGatherer>();

    public LocalSegmentContext(AgentBusinessTransaction transaction, ICurrentTransactionContext originalCTC)
    {
        this.transaction = transaction;
        this.originalCTC = originalCTC;
        this.serverTransaction = new ServerTransaction(transaction);
        // A new segment counts as active from the start.
        this.activeTransaction = true;
    }

    @SuppressWarnings("unchecked")
    private static java.util.Map<String, java.util.Map<String, com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall>>[] newQueryMaps()
    {
        return new java.util.Map[0];
    }

    /** The server side view of the segment (BT, request URI) that snapshots read. */
    public ServerTransaction txn()
    {
        return serverTransaction;
    }

    /**
     * Ends a segment the stall monitor gave up on: the stall message is kept and the segment is
     * ended through the segment manager.
     */
    public void killSegment(String summary, int timeElapsed, ISegmentManager segmentManager)
    {
        // A non-null stall message makes isStalledRequest true from here on.
        this.stallEventMsg = summary;
        this.totalTime = timeElapsed;
        // Without a segment manager, the segment is only marked stalled with its elapsed time and
        // is not ended.
        if (segmentManager != null)
        {
            segmentManager.endSegment(this);
        }
    }

    /** Records socket activity of the segment (outside exit calls). */
    public void addSocketActivity(long reads, long readBytes, long readTime, long writes, long writeBytes, long writeTime)
    {
        // Totals accumulate over all calls for the life of the segment.
        numSocketReads += reads;
        socketReadBytes += readBytes;
        socketReadTime += readTime;
        numSocketWrites += writes;
        socketWriteBytes += writeBytes;
        socketWriteTime += writeTime;
    }

    @Override
    public boolean areStatsAvailable()
    {
        // Stats count as available only once a read or a write was counted; bytes or time alone do
        // not make them available.
        return numSocketReads > 0 || numSocketWrites > 0;
    }

    @Override
    public long getNumSocketReads()
    {
        return numSocketReads;
    }

    @Override
    public long getSocketReadTime()
    {
        return socketReadTime;
    }

    @Override
    public long getSocketReadBytes()
    {
        return socketReadBytes;
    }

    @Override
    public long getNumSocketWrites()
    {
        return numSocketWrites;
    }

    @Override
    public long getSocketWriteTime()
    {
        return socketWriteTime;
    }

    @Override
    public long getSocketWriteBytes()
    {
        return socketWriteBytes;
    }

    @Override
    public AgentBusinessTransaction getTransaction()
    {
        return transaction;
    }
    @Override
    public ICurrentTransactionContext getOriginalCTC()
    {
        return originalCTC;
    }
    @Override
    public String getTransactionName()
    {
        // A null transaction gives a null name, which toString prints as "null".
        return transaction == null ? null : transaction.getInternalName();
    }
    @Override
    public TransactionDataHandler getDataHandler()
    {
        return dataHandler;
    }
    @Override
    public void setDataHandler(TransactionDataHandler dataHandler)
    {
        this.dataHandler = dataHandler;
    }
    @Override
    public void setCallerComponentList(List<ComponentLink> callerHierarchy)
    {
        this.callerComponentList = callerHierarchy;
    }
    @Override
    public boolean isContinuingTransaction()
    {
        return continuingTransaction;
    }
    @Override
    public void setContinuingTransaction(boolean continuingTransaction)
    {
        this.continuingTransaction = continuingTransaction;
    }
    @Override
    public void setSnapshotEnabled(boolean enableSnapshot)
    {
        this.snapshotEnabled = enableSnapshot;
    }
    @Override
    public void setDevModeEnabled(boolean enableDevMode)
    {
        this.devModeEnabled = enableDevMode;
    }
    @Override
    public boolean isDevModeEnabled()
    {
        return devModeEnabled;
    }
    @Override
    public Snapshot createSnapshot(String servletContextPath, String sessionid, SnapshotPolicyHandler spHandler)
    {
        // Each createSnapshot call replaces any earlier snapshot of the segment.
        snapshot = new Snapshot(this, servletContextPath, sessionid, spHandler, null);
        return snapshot;
    }
    @Override
    public Snapshot createSnapshot(String servletContextPath, String sessionid, SnapshotPolicyHandler spHandler, SnapshotExitCallSummary exitCallSummary)
    {
        snapshot = new Snapshot(this, servletContextPath, sessionid, spHandler, exitCallSummary);
        return snapshot;
    }
    @Override
    public Snapshot getSnapshot()
    {
        return snapshot;
    }
    @Override
    public void setSnapshot(Snapshot snapshot)
    {
        this.snapshot = snapshot;
    }
    @Override
    public SnapshotCluster provideSnapshotCluster(SnapshotPolicyHandler snapshotPolicyHandler)
    {
        // Created on first use. Later calls return the same cluster and ignore their policy
        // handler, until shutDownSnapshotCluster clears it.
        if (snapshotCluster == null)
        {
            snapshotCluster = new SnapshotCluster(snapshotPolicyHandler, this);
        }
        return snapshotCluster;
    }
    @Override
    public void shutDownSnapshotCluster()
    {
        // the segment's snapshots are finished: the cluster sends them once they are all processed
        SnapshotCluster cluster = snapshotCluster;
        if (cluster != null)
        {
            cluster.unpin();
        }
        // Cleared so that a later provideSnapshotCluster starts a new cluster.
        snapshotCluster = null;
    }
    @Override
    public List<ComponentLink> getCallerComponentList()
    {
        // a transaction that starts here has no callers: an empty chain
        if (callerComponentList == null)
        {
            // Created lazily and then kept, so callers adding to the returned list change the
            // segment's chain.
            callerComponentList = new ArrayList<ComponentLink>();
        }
        return callerComponentList;
    }
    @Override
    public boolean isErrorInTransaction()
    {
        return dataHandler != null && dataHandler.hasError();
    }
    @Override
    public java.lang.String getErrorDetail()
    {
        return dataHandler == null ? null : dataHandler.getErrorHandler().getErrorDescription();
    }
    @Override
    public void setDoNotPropagate(boolean doNotPropagate)
    {
        this.doNotPropagate = doNotPropagate;
    }
    @Override
    public boolean isDoNotPropagate()
    {
        return doNotPropagate;
    }
    @Override
    public boolean reportError(IErrorObject err)
    {
        if (err == null)
        {
            return false;
        }
        // Every non-null error is kept for the snapshot, even without a data handler. The result
        // is true only when the handler's error handler accepts the error.
        allSnapshotErrors.add(err);
        return dataHandler != null && dataHandler.getErrorHandler().reportError(err);
    }
    @Override
    public Collection<IErrorObject> getErrors()
    {
        // Without a data handler there are no errors to return: an empty list.
        return dataHandler == null ? java.util.Collections.<IErrorObject>emptyList() : dataHandler.getErrorHandler().getErrors();
    }
    @Override
    public Collection<IErrorObject> getAllSnapshotErrors()
    {
        return new java.util.ArrayList<IErrorObject>(allSnapshotErrors);
    }
    @Override
    public java.lang.String getTransactionIdentifier()
    {
        return transactionIdentifier;
    }
    @Override
    public void setTransactionIdentifier(String transactionIdentifier)
    {
        this.transactionIdentifier = transactionIdentifier;
    }
    @Override
    public boolean isActiveTransaction()
    {
        return activeTransaction;
    }
    @Override
    public void setActiveTransaction(boolean activeTransaction)
    {
        this.activeTransaction = activeTransaction;
    }
    @Override
    public void setActivityName(String activityName)
    {
        this.activityName = activityName;
    }
    @Override
    public String getSlowInflightRequestMessage()
    {
        return slowInflightRequestMessage;
    }
    @Override
    public boolean isSlowInflightRequest()
    {
        return slowInflightRequestMessage != null;
    }
    @Override
    public void setSlowInflightRequestMessage(String slowInflightRequestMessage)
    {
        this.slowInflightRequestMessage = slowInflightRequestMessage;
    }
    @Override
    public ThresholdCompareResult getThresholdCompareResult()
    {
        return thresholdCompareResult;
    }
    @Override
    public void setThresholdCompareResult(ThresholdCompareResult thresholdCompareResult)
    {
        this.thresholdCompareResult = thresholdCompareResult;
    }
    @Override
    public void setInvalidated()
    {
        invalidated = true;
    }
    @Override
    public boolean isInvalidated()
    {
        return invalidated;
    }
    @Override
    public HeaderChain getHeaderChain()
    {
        return headerChain;
    }
    @Override
    public void setHeaderChain(HeaderChain headerChain)
    {
        this.headerChain = headerChain;
    }
    @Override
    public String getRequestGuidOrNull()
    {
        return requestGuid;
    }
    @Override
    public String getOrCreateRequestGuid()
    {
        // Created on first request and then kept; setRequestGuid can still replace it.
        if (requestGuid == null)
        {
            requestGuid = java.util.UUID.randomUUID().toString();
        }
        return requestGuid;
    }
    @Override
    public void setRequestGuid(String requestGuid)
    {
        this.requestGuid = requestGuid;
    }
    @Override
    public boolean isAsync()
    {
        // Any of the async flags, or a transaction identification context, makes the segment
        // async.
        return asyncTransaction || startOfAsync || transactionIdentificationContext != null;
    }
    @Override
    public RequestUserExperience getRequestExperience()
    {
        return requestExperience;
    }
    @Override
    public void setRequestExperience(RequestUserExperience requestExperience)
    {
        this.requestExperience = requestExperience;
    }
    @Override
    public boolean isStalledRequest()
    {
        return stallEventMsg != null;
    }
    @Override
    public void setStallEventMsg(String stallEventMsg)
    {
        this.stallEventMsg = stallEventMsg;
    }
    @Override
    public String getStallEventMsg()
    {
        return stallEventMsg;
    }
    @Override
    public boolean isMarkedSlowByInflightChecker()
    {
        return markedSlowByInflightChecker;
    }
    @Override
    public String getSkewAdjustedBeginTimestamp()
    {
        return skewAdjustedBeginTimestamp;
    }
    @Override
    public void setSkewAdjustedBeginTimestamp(String skewAdjustedBeginTimestamp)
    {
        this.skewAdjustedBeginTimestamp = skewAdjustedBeginTimestamp;
    }
    @Override
    public long getNodeBeginTimestamp()
    {
        // Always the construction time, even when a data handler has its own start time.
        return startTime;
    }
    @Override
    public void setMarkedSlowByInflightChecker(boolean markedSlowByInflightChecker)
    {
        this.markedSlowByInflightChecker = markedSlowByInflightChecker;
    }
    @Override
    public boolean isMultiThreadedTransaction()
    {
        return multiThreadedTransaction;
    }
    @Override
    public void setMultiThreadedTransaction(boolean multiThreadedTransaction)
    {
        this.multiThreadedTransaction = multiThreadedTransaction;
    }
    @Override
    public boolean isTransactionEnded()
    {
        return transactionEnded;
    }
    @Override
    public void setTransactionEnded(boolean transactionEnded)
    {
        this.transactionEnded = transactionEnded;
    }
    @Override
    public boolean isBackgroundTask()
    {
        return backgroundTask;
    }
    @Override
    public void setBackgroundTask(boolean backgroundTask)
    {
        this.backgroundTask = backgroundTask;
    }
    @Override
    public String getGlueOperationName()
    {
        return glueOperationName;
    }
    @Override
    public void setGlueOperationName(String glueOperationName)
    {
        this.glueOperationName = glueOperationName;
    }
    @Override
    public IMatchPointPayload getPayload()
    {
        return payload;
    }
    @Override
    public void setPayload(IMatchPointPayload payload)
    {
        this.payload = payload;
    }
    @Override
    public boolean isEueHeaderAddedToResponse()
    {
        return eueHeaderAddedToResponse;
    }
    @Override
    public void setEueHeaderAddedToResponse(boolean eueHeaderAddedToResponse)
    {
        this.eueHeaderAddedToResponse = eueHeaderAddedToResponse;
    }
    @Override
    public boolean isErrorCodeSet()
    {
        return errorCodeSet;
    }
    @Override
    public void setErrorCodeSet(boolean errorCodeSet)
    {
        this.errorCodeSet = errorCodeSet;
    }
    @Override
    public IRequestDataStore getRequestDataStore()
    {
        // The segment itself is its request data store, through the delegate it extends.
        return this;
    }
    @Override
    public String getCorrelationHeader()
    {
        return correlationHeader;
    }
    @Override
    public void setCorrelationHeader(String correlationHeader)
    {
        this.correlationHeader = correlationHeader;
    }
    @Override
    public TraceContext getTraceContext()
    {
        return traceContext;
    }
    @Override
    public void setTraceContext(TraceContext traceContext)
    {
        this.traceContext = traceContext;
    }
    @Override
    public boolean isDoNotResolve()
    {
        return doNotResolve;
    }
    @Override
    public void setDoNotResolve(boolean doNotResolve)
    {
        this.doNotResolve = doNotResolve;
    }
    @Override
    public IMatchPointPayload getOwnerMatchPointPayload()
    {
        return ownerMatchPointPayload;
    }
    @Override
    public void setOwnerMatchPointPayload(IMatchPointPayload ownerMatchPayload)
    {
        this.ownerMatchPointPayload = ownerMatchPayload;
    }
    @Override
    public void incrementContentLength(int contentLengthOfChildEP)
    {
        // Adds up the content lengths reported by child entry points.
        contentLength += contentLengthOfChildEP;
    }
    @Override
    public int getContentLength()
    {
        return contentLength;
    }
    @Override
    public TransactionIdentificationContext getTransactionIdentificationContext()
    {
        return transactionIdentificationContext;
    }
    @Override
    public void setTransactionIdentificationContext(TransactionIdentificationContext identificationContext)
    {
        this.transactionIdentificationContext = identificationContext;
    }
    @Override
    public long getSnapshotCacheId()
    {
        return snapshotCacheId;
    }
    @Override
    public void setSnapshotCacheId(long snapshotKeyInCache)
    {
        this.snapshotCacheId = snapshotKeyInCache;
    }
    @Override
    public boolean mustTakeSnapshot()
    {
        // Dev mode forces a snapshot even when snapshots are not enabled.
        return snapshotEnabled || devModeEnabled;
    }
    @Override
    public String getRootNodeEntryClass()
    {
        return rootNode == null ? null : rootNode.getClassName();
    }
    @Override
    public String getRootNodeEntryMethod()
    {
        return rootNode == null ? null : rootNode.getMethodName();
    }
    @Override
    public void setRootNode(RootNode rootNode)
    {
        this.rootNode = rootNode;
    }
    @Override
    public void setParentBusinessTransaction(AgentBusinessTransaction parentTransaction)
    {
        this.parentBusinessTransaction = parentTransaction;
    }
    @Override
    public AgentBusinessTransaction getParentBusinessTransaction()
    {
        return parentBusinessTransaction;
    }
    @Override
    public void setEUMContext(EUMContext eumContext)
    {
        this.eUMContext = eumContext;
    }
    @Override
    public EUMContext getEUMContext()
    {
        return eUMContext;
    }
    @Override
    public void addServiceEndPointId(long serviceEndPointId)
    {
        serviceEndPointIds.add(serviceEndPointId);
    }
    @Override
    public LongArrayList getServiceEndPointIds()
    {
        return serviceEndPointIds;
    }
    @Override
    public void setReportBTMetrics(boolean reportBTMetrics)
    {
        this.reportBTMetrics = reportBTMetrics;
    }
    @Override
    public boolean isReportBTMetrics()
    {
        return reportBTMetrics;
    }
    @Override
    public void flushMetrics()
    {
        // BT metrics are marked flushed at most once, but turbo metrics are flushed on every call.
        if (dataHandler != null && reportBTMetrics && !metricsFlushed)
        {
            metricsFlushed = true;
        }
        flushTurboMetrics();
    }
    @Override
    public void reportMetrics(boolean mustFlush, boolean mustClearErrors, GeneralPerformanceDataHolder userDataHolder, long currentTimeInMillis)
    {
        // Only a forced report with both a data holder and a data handler marks the metrics
        // flushed.
        if (userDataHolder != null && dataHandler != null && mustFlush)
        {
            metricsFlushed = true;
        }
    }
    @Override
    public void reportTurboMetrics(boolean mustFlush, TurboMetricDataHolder turboMetricHolder, long timeTakenInMillis, boolean isError)
    {
        if (turboMetricHolder == null)
        {
            return;
        }
        // Without a flush, the call is only counted in the holder.
        if (!mustFlush)
        {
            // one more call of the turbo exit point in this segment
            turboMetricHolder.record(timeTakenInMillis, isError);
            return;
        }
        turboMetricHolder.flush();
        // Removed by value, so the next getTurboMetricHolder for that end point starts a new
        // holder.
        turboMetricHolders.values().remove(turboMetricHolder);
    }

    /**
     * Reports the calls of the turbo exit points counted in this segment.
     */
    private void flushTurboMetrics()
    {
        // Every holder is flushed before the map is cleared, so no counted call is left
        // unreported.
        for (TurboMetricDataHolder holder : turboMetricHolders.values())
        {
            holder.flush();
        }
        turboMetricHolders.clear();
    }
    @Override
    public boolean isRequiresAsyncRootNodeInCallGraph()
    {
        return requiresAsyncRootNodeInCallGraph;
    }
    @Override
    public void setRequiresAsyncRootNodeInCallGraph(boolean requiresAsyncRootNodeInCallGraph)
    {
        this.requiresAsyncRootNodeInCallGraph = requiresAsyncRootNodeInCallGraph;
    }
    @Override
    public String getClassNameAnchorForCustomRootNodeInCallGraph()
    {
        return classNameAnchorForCustomRootNodeInCallGraph;
    }
    @Override
    public void setClassNameAnchorForCustomRootNodeInCallGraph(String classNameAnchorForCustomRootNodeInCallGraph)
    {
        this.classNameAnchorForCustomRootNodeInCallGraph = classNameAnchorForCustomRootNodeInCallGraph;
    }
    @Override
    public String getMethodNameAnchorForCustomRootNodeInCallGraph()
    {
        return methodNameAnchorForCustomRootNodeInCallGraph;
    }
    @Override
    public void setMethodNameAnchorForCustomRootNodeInCallGraph(String methodNameAnchorForCustomRootNodeInCallGraph)
    {
        this.methodNameAnchorForCustomRootNodeInCallGraph = methodNameAnchorForCustomRootNodeInCallGraph;
    }
    @Override
    public TurboMetricDataHolder getTurboMetricHolder(long serviceEndPointId, boolean newMetricsRound)
    {
        TurboMetricDataHolder holder = turboMetricHolders.get(serviceEndPointId);
        // A new metrics round always starts a fresh holder, replacing any holder stored for that
        // end point.
        if (holder == null || newMetricsRound)
        {
            holder = new TurboMetricDataHolder();
            turboMetricHolders.put(serviceEndPointId, holder);
        }
        return holder;
    }
    @Override
    public boolean isEteLatencyDefinedTransaction()
    {
        return eteLatencyDefinedTransaction;
    }
    @Override
    public void setEteLatencyDefinedTransaction(boolean eteLatencyDefinedTransaction)
    {
        this.eteLatencyDefinedTransaction = eteLatencyDefinedTransaction;
    }
    @Override
    public boolean isAsyncContinuationTransaction()
    {
        // Only a continuing transaction can be an async continuation, and then only when it has
        // the async2 flag or an identification context.
        return continuingTransaction && (async2ContinuingTransaction || transactionIdentificationContext != null);
    }
    @Override
    public boolean hasETELatencyLatencyTimeBeenReported()
    {
        return eteLatencyReported;
    }
    @Override
    public void setIsAsync2ContinuingTransaction(boolean flag)
    {
        async2ContinuingTransaction = flag;
    }
    @Override
    public String getParentTransactionGUID()
    {
        // The parent's guid comes from the identification context, so it is null when there is
        // none.
        return transactionIdentificationContext == null ? null : transactionIdentificationContext.getRequestGuid();
    }
    @Override
    public boolean isSnapshotEnabledForCrossAppBT()
    {
        return snapshotEnabledForCrossAppBT;
    }
    @Override
    public void setNumberOfHeapAllocations(long numberOfHeapAllocationsSoFar)
    {
        this.numberOfHeapAllocations = numberOfHeapAllocationsSoFar;
    }
    @Override
    public long getNumberOfHeapAllocations()
    {
        return numberOfHeapAllocations;
    }
    @Override
    public int incrementAndGetInProcessSegmentsCount()
    {
        return inProcessSegmentsCounter.incrementAndGet();
    }
    @Override
    public IAgentAtomicInteger getInProcessSegmentsCounter()
    {
        return inProcessSegmentsCounter;
    }
    @Override
    public void setInProcessSegmentsCounter(IAgentAtomicInteger inProcessSegmentsCount)
    {
        this.inProcessSegmentsCounter = inProcessSegmentsCount;
    }
    @Override
    public boolean isComponentIdCorrected()
    {
        return componentIdCorrected;
    }
    @Override
    public void setComponentIdCorrected(boolean componentIdCorrected)
    {
        this.componentIdCorrected = componentIdCorrected;
    }
    @Override
    public IThreadPoolResource getAssociatedThreadPool()
    {
        return associatedThreadPool;
    }
    @Override
    public void notifyResourceOwned(IResource ownedResource, Object requestData)
    {
        if (ownedResource instanceof IThreadPoolResource)
        {
            associatedThreadPool = (IThreadPoolResource) ownedResource;
        }
        // Identity comparison. When the awaited resource is granted, the wait is added: waiting
        // from 1000 to 1250 adds 250 ms.
        if (ownedResource == waitingForResource)
        {
            timeWaitingForThreadPool += System.currentTimeMillis() - waitingSince;
            waitingForResource = null;
        }
    }
    @Override
    public void notifyResourceNotOwned(IResource ownedResource, Object requestData)
    {
        // Only the pool this segment holds is released; notices about other resources leave it in
        // place.
        if (ownedResource == associatedThreadPool)
        {
            associatedThreadPool = null;
        }
    }
    @Override
    public void notifyWaitingForResource(IResource ownedResource)
    {
        waitingForResource = ownedResource;
        waitingSince = System.currentTimeMillis();
    }
    @Override
    public IResource getWaitingForResource()
    {
        return waitingForResource;
    }
    @Override
    public long getTimeWaitingForThreadPool()
    {
        return timeWaitingForThreadPool;
    }
    @Override
    public void incrementResourceTime(IResource ownedResource, String name, long duration)
    {
        // Sums per resource name: 40 and then 60 for one name gives 100.
        Long previous = resourceTimes.get(name);
        resourceTimes.put(name, previous == null ? duration : previous + duration);
    }
    @Override
    public ResourceUsageHolder getResourceUsageHolder()
    {
        return resourceUsageHolder;
    }
    @Override
    public void incrementResourceAggregatorsAtEndOfTran()
    {
        // Moved into the holder, then cleared, so a second call does not add the same times twice.
        resourceUsageHolder.addAll(resourceTimes);
        resourceTimes.clear();
    }
    @Override
    public void setAsyncTransaction(boolean asyncTransaction)
    {
        this.asyncTransaction = asyncTransaction;
    }
    @Override
    public boolean isAsyncTransaction()
    {
        return asyncTransaction;
    }
    @Override
    public void setStartOfAsync(boolean startOfAsync)
    {
        this.startOfAsync = startOfAsync;
    }
    @Override
    public boolean isStartOfAsync()
    {
        return startOfAsync;
    }
    @Override
    public void setDispatched(boolean dispatched)
    {
        this.dispatched = dispatched;
    }
    @Override
    public boolean isDispatched()
    {
        return dispatched;
    }
    @Override
    public boolean isRegistered()
    {
        // Without a transaction, the segment is never registered.
        return transaction != null && transaction.isRegistered();
    }
    @Override
    public boolean isSocketEventNotified()
    {
        return socketEventNotified;
    }
    @Override
    public void setSocketEventNotified(boolean b)
    {
        this.socketEventNotified = b;
    }
    @Override
    public long getStartTime()
    {
        // The data handler's start time wins when there is a handler.
        return dataHandler != null ? dataHandler.getStartTime() : startTime;
    }
    @Override
    public void endSegment(ICurrentRequestContext crc)
    {
        if (dataHandler != null)
        {
            // With a handler, its total time replaces any time set before; without one, the time
            // is wall-clock ms since construction.
            dataHandler.endSegment(crc);
            totalTime = dataHandler.getTotalTime();
        }
        else
        {
            totalTime = (int) (System.currentTimeMillis() - startTime);
        }
        transactionEnded = true;
    }
    @Override
    public void reportSegmentUnlessInExecutorMode()
    {
        // a BT's metrics exist once the controller registered it; the runs before that are not reported
        if (dataHandler != null && !segmentSent && reportBTMetrics && transaction != null && transaction.isRegistered())
        {
            dataHandler.reportSegment(this);
        }
        // Marked sent even when nothing was reported, so a segment is reported at most once.
        segmentSent = true;
    }
    @Override
    public void setTotalTime(int totalTime)
    {
        this.totalTime = totalTime;
    }
    @Override
    public int getTotalTime()
    {
        // a running segment's time so far, as endSegment computes it: the snapshot finishes first
        if (totalTime == 0 && !transactionEnded)
        {
            // Until the segment ends, an unset total is measured live from the start time.
            return (int) (System.currentTimeMillis() - getStartTime());
        }
        return totalTime;
    }
    @Override
    public void prepareToFinishSnapshot()
    {
        if (snapshot != null)
        {
            // Uses the live time when the segment is still running.
            snapshot.setTimeTaken(getTotalTime());
        }
    }
    @Override
    public void setSegmentSent()
    {
        segmentSent = true;
    }
    @Override
    public boolean isSegmentSent()
    {
        return segmentSent;
    }
    @Override
    public boolean isInsideVertxMessageReply()
    {
        return insideVertxMessageReply;
    }
    @Override
    public void setInsideVertxMessageReply(boolean insideVertxMessageReply)
    {
        this.insideVertxMessageReply = insideVertxMessageReply;
    }
    @Override
    public String getActivityName()
    {
        return activityName;
    }
    @Override
    public String getCorrelatedSequenceString()
    {
        return correlatedSequenceString;
    }
    @Override
    public void setCorrelatedSequenceString(String correlatedSequenceString)
    {
        this.correlatedSequenceString = correlatedSequenceString;
    }
    @Override
    public boolean isSnapshotEnabled()
    {
        return snapshotEnabled;
    }
    @Override
    public java.util.Map<String, String> getUserData()
    {
        return userData;
    }
    @Override
    public void addCustomSnapshotData(String key, String value, com.appdynamics.apm.appagent.api.DataScope scope)
    {
        // A null key or value is ignored; the concurrent maps would reject it.
        if (key == null || value == null)
        {
            return;
        }
        userData.put(key, value);
        // Data with scope ALL also goes to analytics; every other scope stays in the snapshot data
        // only.
        if (scope == com.appdynamics.apm.appagent.api.DataScope.ALL)
        {
            analyticsCustomData.put(key, value);
        }
    }
    @Override
    public java.util.Map<String, String> getAnalyticsCustomData()
    {
        return analyticsCustomData;
    }
    @Override
    public java.util.List<com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IRequestDataGatherer> getDataGatherers()
    {
        return requestDataStoreDelegate.getDataGatherers();
    }
    @Override
    public void setDataGatherers(java.util.List<com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IRequestDataGatherer> dataGatherers)
    {
        requestDataStoreDelegate.setDataGatherers(dataGatherers);
    }
    @Override
    public java.util.List<com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IRequestDataGatherer> getCustomDataGatherers()
    {
        return customDataGatherers;
    }
    @Override
    public java.util.Map<String, java.util.Map<String, com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall>>[] getQueryMaps()
    {
        return queryMaps;
    }

    @Override
    public String toString()
    {
        return "LocalSegmentContext[" + getTransactionName() + ", guid=" + requestGuid + "]";
    }
}

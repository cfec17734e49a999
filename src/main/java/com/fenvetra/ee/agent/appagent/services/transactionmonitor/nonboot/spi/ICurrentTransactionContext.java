package com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi;

import com.fenvetra.ee.agent.appagent.services.resources.spi.IResource;
import com.fenvetra.ee.agent.appagent.services.resources.spi.IThreadPoolResource;
import com.fenvetra.ee.agent.appagent.services.snapshot.Snapshot;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotCluster;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotExitCallSummary;
import com.fenvetra.ee.agent.appagent.services.snapshot.callstack.RootNode;
import com.fenvetra.ee.agent.appagent.services.snapshot.policy.SnapshotPolicyHandler;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.HeaderChain;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IMatchPointPayload;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ResourceUsageHolder;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ThresholdCompareResult;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionDataHandler;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionIdentificationContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.GeneralPerformanceDataHolder;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.EUMContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.exitpoint.TurboMetricDataHolder;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spi.ICurrentTransactionContextBase;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spi.IErrorObject;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spi.ISocketUsageReporter;
import com.fenvetra.ee.agent.util.collection.hppc.LongArrayList;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.RequestUserExperience;
import com.fenvetra.ee.util.spi.IAgentAtomicInteger;

import java.util.Collection;
import java.util.List;

/**
 * The per-transaction state: naming, snapshots, errors, metrics, resources, async segments, and
 * correlation. It also serves as the request data store, the base transaction context, and the
 * socket usage reporter.
 */
public interface ICurrentTransactionContext extends IRequestDataStore, ICurrentTransactionContextBase, ISocketUsageReporter,
        com.fenvetra.ee.agent.appagent.boot.transactionmonitor.IBootTransactionContext {
    // ------------------------------------------------------------------------
    // Methods
    // ------------------------------------------------------------------------

    public AgentBusinessTransaction getTransaction();

    /**
     * Returns the original transaction context, which can differ from this one.
     */
    public ICurrentTransactionContext getOriginalCTC();

    public String getTransactionName();

    public TransactionDataHandler getDataHandler();

    public void setDataHandler(TransactionDataHandler dataHandler);

    public void setCallerComponentList(List<ComponentLink> callerHierarchy);

    boolean isContinuingTransaction();

    void setContinuingTransaction(boolean continuingTransaction);

    void setSnapshotEnabled(boolean enableSnapshot);

    void setDevModeEnabled(boolean enableDevMode);

    boolean isDevModeEnabled();

    /**
     * Executed when there are multiple transactions in progress in a single thread.
     * In such cases we want to have separate snapshot for each transaction.
     * Still having multiple snapshots does not allow snapshot populator to work on a single trace, because
     * there are no links between these snapshots. When cross app bt are enabled we do the following method to create the
     * exit call summary which links the traces.
     * If this method is called, when mutliple bt are running on single thread, the snapshot may not be present in ctc (but it can be retrieved if cached in *_Snapshot ad)
     */
    public Snapshot createSnapshot(String servletContextPath, String sessionid, SnapshotPolicyHandler spHandler);

    /**
     * Executed from BT detection phase, when cross app snapshots are enabled. When a BT in same runs in two different
     * agents it adds the exit point for the downstream BT in the upstream snapshot. This is required to create links
     * between snapshots.
     */
    public Snapshot createSnapshot(String servletContextPath, String sessionid, SnapshotPolicyHandler spHandler, SnapshotExitCallSummary exitCallSummary);

    /**
     * This may be null when several BTs share a thread, as the createSnapshot comment notes.
     */
    Snapshot getSnapshot();

    void setSnapshot(Snapshot snapshot);

    SnapshotCluster provideSnapshotCluster(SnapshotPolicyHandler snapshotPolicyHandler);

    void shutDownSnapshotCluster();

    List<ComponentLink> getCallerComponentList();

    boolean isErrorInTransaction();

    java.lang.String getErrorDetail();

    /**
     * This is separate from the doNotPropagate flag on IBTContext. Setting one does not set the
     * other.
     */
    void setDoNotPropagate(boolean doNotPropagate);

    boolean isDoNotPropagate();

    /**
     * Reports an error object to the ctc so that it be
     * included it in the http error report&snapshot.
     *
     * @param err Any error condition coming from instrumented methods,
     *            via exceptions or error codes.
     * @return <code>true</code> if the error was added successfully, <code>false</code> if the
     *         error was not added.
     */
    public boolean reportError(IErrorObject err);

    /**
     * Returns all errors reported via reportError(IErrorObject) so far.
     * Returns null if no error has been reported on this transaction.
     *
     * @return null or the list of non-null error objects.
     */
    public Collection<IErrorObject> getErrors();

    /**
     * Return all errors in the snapshot linked to primary snapshot that triggered this.
     *
     * @return collection of error
     */
    public Collection<IErrorObject> getAllSnapshotErrors();

    public java.lang.String getTransactionIdentifier();

    public void setTransactionIdentifier(String transactionIdentifier);

    public boolean isActiveTransaction();

    public void setActiveTransaction(boolean activeTransaction);

    void setActivityName(String activityName);

    public String getSlowInflightRequestMessage();

    public boolean isSlowInflightRequest();

    public void setSlowInflightRequestMessage(String slowInflightRequestMessage);

    ThresholdCompareResult getThresholdCompareResult();

    void setThresholdCompareResult(ThresholdCompareResult thresholdCompareResult);

    void setInvalidated();

    boolean isInvalidated();

    HeaderChain getHeaderChain();

    void setHeaderChain(HeaderChain headerChain);

    /**
     * The OrNull form may return null, unlike getOrCreateRequestGuid.
     */
    String getRequestGuidOrNull();

    /**
     * The name says a GUID is created when none exists. Prefer getRequestGuidOrNull where only a
     * read is wanted.
     */
    String getOrCreateRequestGuid();

    void setRequestGuid(String requestGuid);

    boolean isAsync();

    RequestUserExperience getRequestExperience();

    void setRequestExperience(RequestUserExperience requestExperience);

    boolean isStalledRequest();

    void setStallEventMsg(String stallEventMsg);

    String getStallEventMsg();

    boolean isMarkedSlowByInflightChecker();

    /**
     * This timestamp is kept as a String. It is a separate value from the long returned by
     * getNodeBeginTimestamp.
     */
    String getSkewAdjustedBeginTimestamp();

    void setSkewAdjustedBeginTimestamp(String skewAdjustedBeginTimestamp);

    long getNodeBeginTimestamp();

    void setMarkedSlowByInflightChecker(boolean markedSlowByInflightChecker);

    boolean isMultiThreadedTransaction();

    void setMultiThreadedTransaction(boolean multiThreadedTransaction);

    boolean isTransactionEnded();

    void setTransactionEnded(boolean transactionEnded);

    boolean isBackgroundTask();

    void setBackgroundTask(boolean backgroundTask);

    String getGlueOperationName();

    void setGlueOperationName(String glueOperationName);

    IMatchPointPayload getPayload();

    void setPayload(IMatchPointPayload payload);

    boolean isEueHeaderAddedToResponse();

    void setEueHeaderAddedToResponse(boolean eueHeaderAddedToResponse);

    boolean isErrorCodeSet();

    void setErrorCodeSet(boolean errorCodeSet);

    IRequestDataStore getRequestDataStore();

    String getCorrelationHeader();

    void setCorrelationHeader(String correlationHeader);

    TraceContext getTraceContext();

    void setTraceContext(TraceContext traceContext);

    boolean isDoNotResolve();

    void setDoNotResolve(boolean doNotResolve);

    IMatchPointPayload getOwnerMatchPointPayload();

    void setOwnerMatchPointPayload(IMatchPointPayload ownerMatchPayload);

    /**
     * This adds a child exit point's length to an int total. A sum above Integer.MAX_VALUE wraps
     * around to a negative number.
     */
    void incrementContentLength(int contentLengthOfChildEP);

    int getContentLength();

    TransactionIdentificationContext getTransactionIdentificationContext();

    void setTransactionIdentificationContext(TransactionIdentificationContext identificationContext);

    long getSnapshotCacheId();

    /**
     * The parameter is the key of the snapshot in a cache. getSnapshotCacheId reads that key back.
     */
    void setSnapshotCacheId(long snapshotKeyInCache);

    boolean mustTakeSnapshot();

    String getRootNodeEntryClass();

    String getRootNodeEntryMethod();

    void setRootNode(RootNode rootNode);

    void setParentBusinessTransaction(AgentBusinessTransaction parentTransaction);

    AgentBusinessTransaction getParentBusinessTransaction();

    void setEUMContext(EUMContext eumContext);

    EUMContext getEUMContext();

    /**
     * IDs build up in a primitive long list. getServiceEndPointIds returns that list.
     */
    void addServiceEndPointId(long serviceEndPointId);

    LongArrayList getServiceEndPointIds();

    void setReportBTMetrics(boolean reportBTMetrics);

    boolean isReportBTMetrics();

    void flushMetrics();

    /**
     * mustFlush and mustClearErrors choose the side effects, and currentTimeInMillis is the clock
     * the caller supplies. Passing the time in lets one timestamp serve several calls.
     */
    void reportMetrics(
            boolean mustFlush,
            boolean mustClearErrors,
            GeneralPerformanceDataHolder userDataHolder,
            long currentTimeInMillis);

    /**
     * When checkIsFinished is set, reporting is meant to depend on whether the transaction has
     * finished. Reporting is per turbo holder, one for each service endpoint.
     */
    void reportTurboMetrics(
            boolean mustFlush,
            TurboMetricDataHolder turboMetricHolder,
            long currentTimeInMillis,
            boolean checkIsFinished);

    boolean isRequiresAsyncRootNodeInCallGraph();

    void setRequiresAsyncRootNodeInCallGraph(boolean requiresAsyncRootNodeInCallGraph);

    String getClassNameAnchorForCustomRootNodeInCallGraph();

    void setClassNameAnchorForCustomRootNodeInCallGraph(String classNameAnchorForCustomRootNodeInCallGraph);

    String getMethodNameAnchorForCustomRootNodeInCallGraph();

    void setMethodNameAnchorForCustomRootNodeInCallGraph(String methodNameAnchorForCustomRootNodeInCallGraph);

    /**
     * Holders are keyed by service endpoint id. newMetricsRound tells the call whether a new
     * reporting round has started.
     */
    TurboMetricDataHolder getTurboMetricHolder(long serviceEndPointId, boolean newMetricsRound);

    boolean isEteLatencyDefinedTransaction();

    void setEteLatencyDefinedTransaction(boolean eteLatencyDefinedTransaction);

    boolean isAsyncContinuationTransaction();

    boolean hasETELatencyLatencyTimeBeenReported();

    void setIsAsync2ContinuingTransaction(boolean flag);

    String getParentTransactionGUID();

    boolean isSnapshotEnabledForCrossAppBT();

    void setNumberOfHeapAllocations(long numberOfHeapAllocationsSoFar);

    long getNumberOfHeapAllocations();

    /**
     * Returns the count after incrementing, so the first segment sees 1 if the counter starts at
     * 0.
     */
    int incrementAndGetInProcessSegmentsCount();

    IAgentAtomicInteger getInProcessSegmentsCounter();

    /**
     * This takes a counter object rather than a value, so several contexts can share one counter
     * and see each other's increments.
     */
    void setInProcessSegmentsCounter(IAgentAtomicInteger inProcessSegmentsCount);

    boolean isComponentIdCorrected();

    void setComponentIdCorrected(boolean componentIdCorrected);

    IThreadPoolResource getAssociatedThreadPool();

    /**
     * Resource ownership is reported in pairs. Follow each notifyResourceOwned with a
     * notifyResourceNotOwned for the same resource and request data.
     */
    void notifyResourceOwned(IResource ownedResource, Object requestData);

    void notifyResourceNotOwned(IResource ownedResource, Object requestData);

    /**
     * Records one resource being waited on. getWaitingForResource returns it.
     */
    void notifyWaitingForResource(IResource ownedResource);

    IResource getWaitingForResource();

    long getTimeWaitingForThreadPool();

    /**
     * Adds a duration to the usage held for the named resource. These totals feed
     * incrementResourceAggregatorsAtEndOfTran.
     */
    void incrementResourceTime(IResource ownedResource, String name, long duration);

    ResourceUsageHolder getResourceUsageHolder();

    void incrementResourceAggregatorsAtEndOfTran();

    void setAsyncTransaction(boolean asyncTransaction);

    boolean isAsyncTransaction();

    void setStartOfAsync(boolean startOfAsync);

    boolean isStartOfAsync();

    void setDispatched(boolean dispatched);

    boolean isDispatched();

    boolean isRegistered();

    boolean isSocketEventNotified();

    void setSocketEventNotified(boolean b);

    long getStartTime();

    /**
     * Closes the segment for the given request context. A context may run several segments, as the
     * in-process segment counter shows.
     */
    void endSegment(ICurrentRequestContext crc);

    void reportSegmentUnlessInExecutorMode();

    void setTotalTime(int totalTime);

    int getTotalTime();

    /**
     * Call this before the snapshot is finished.
     */
    void prepareToFinishSnapshot();

    void setSegmentSent();

    boolean isSegmentSent();

    boolean isInsideVertxMessageReply();

    void setInsideVertxMessageReply(boolean insideVertxMessageReply);

    /** The name of the custom activity the context's thread runs, when it runs one. */
    String getActivityName();

    /**
     * The snapshot sequence of this segment in its transaction ("1|2" for the second exit call of
     * the first segment), as received in the correlation header; null for an originating segment.
     */
    String getCorrelatedSequenceString();

    void setCorrelatedSequenceString(String correlatedSequenceString);

    /** Whether a snapshot of this transaction is being taken. */
    boolean isSnapshotEnabled();

    /** User data collected for the transaction (data collectors), by name. */
    java.util.Map<String, String> getUserData();

    /**
     * Adds custom data to the transaction: with SNAPSHOTS_ONLY it goes to the snapshot's user data
     * only, with ALL also to the data sent to analytics.
     */
    void addCustomSnapshotData(String key, String value, com.appdynamics.apm.appagent.api.DataScope scope);

    /** Custom data added with scope ALL, by name. */
    java.util.Map<String, String> getAnalyticsCustomData();

    /** The data gatherers of the segment (HTTP, POJO...). */
    java.util.List<com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IRequestDataGatherer> getDataGatherers();

    void setDataGatherers(java.util.List<com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IRequestDataGatherer> dataGatherers);

    /** The custom data gatherers of the segment. */
    java.util.List<com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IRequestDataGatherer> getCustomDataGatherers();

    /** The SQL queries of the segment, grouped per data source. */
    java.util.Map<String, java.util.Map<String, com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall>>[] getQueryMaps();
}

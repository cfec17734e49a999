/*
 * Keeps per-request state for proxied requests in a static timed map keyed by a long request key,
 * alongside a bounded map of request ID strings, and ties each request's removal to the snapshot
 * policy counters. Callers store a RequestData with setRequestData and read it back with
 * getRequestData. Removal either returns the entry and decrements counters when a required
 * snapshot was never processed, or, when no entry exists, stores a canceled placeholder. The map's
 * timer expires stale entries through that same removal path. setSnapshotPolicyHandler has to run
 * before any removal or snapshot processing reaches the handler, which is used without a null
 * check.
 */
package com.appdynamics.ee.agent.proxy.cache;

import appdynamics.pb.PHPAgentProtobufs;

import com.appdynamics.ee.agent.proxy.ProxySnapshotTriggers;
import com.appdynamics.ee.agent.proxy.kernel.ProxyDelegate;
import com.fenvetra.ee.agent.appagent.services.snapshot.Snapshot;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotExitCallSummary;
import com.fenvetra.ee.agent.appagent.services.snapshot.policy.SnapshotPolicyHandler;
import com.fenvetra.ee.agent.appagent.services.snapshot.policy.SnapshotTrigger;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IRequestDataGatherer;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentRequestContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.configuration.impl.AgentSchedulerManager;
import com.fenvetra.ee.agent.util.bounded.collections.BoundedConcurrentHashMap;
import com.fenvetra.ee.agent.util.javalang.ADLong;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.CallGraph;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotPolicy;
import com.fenvetra.ee.util.collections.ConcurrentTimerMap;
import com.fenvetra.ee.util.enums.EnumHelper;
import com.fenvetra.ee.util.spi.IAgentScheduledExecutorService;

public final class RequestCache {
  static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.proxy.RequestCache");

  /**
   * Read once when the class loads, with a default of 60000, and used as both the initial delay
   * and the period of the cleaner map; a non-numeric property makes Long.parseLong throw during
   * class initialization.
   */
  private static final long requestCacheCleanupInterval = Long.parseLong(System.getProperty("appdynamics.proxy.requestcachecleanupinterval", "60000"));

  /**
   * Entries the timer expires pass through expireEntry in ConcurrentRequestCleanerMap, so they get
   * the same cleanup as an explicit removeRequestData.
   */
  private static final ConcurrentRequestCleanerMap<ADLong, RequestData> requestDataMap =
          new ConcurrentRequestCleanerMap<>(AgentSchedulerManager.getAgentGlobalScheduler(), requestCacheCleanupInterval, requestCacheCleanupInterval);

  /**
   * Keys are the decimal string of the request key, because removeRequestData clears the entry
   * under String.valueOf of that long; anything put under another form is never cleared there.
   */
  private static final BoundedConcurrentHashMap<String, String> requestIDMap = new BoundedConcurrentHashMap<String, String>(20, 200);

  /**
   * Static and unset until setSnapshotPolicyHandler is called; decrementCounters and
   * createSnapshot both use it directly.
   */
  private static SnapshotPolicyHandler snapshotPolicyHandler;

  public static void setSnapshotPolicyHandler(SnapshotPolicyHandler snapshotPolicyHandler) {
    RequestCache.snapshotPolicyHandler = snapshotPolicyHandler;
  }

  public static BoundedConcurrentHashMap<String, String> getRequestIDMap() {
    return requestIDMap;
  }

  /**
   * Returns null when no entry is stored for the key.
   */
  public static RequestData getRequestData(long key) {
    return requestDataMap.get(new ADLong(key));
  }

  public static void setRequestData(long key, RequestData data) {
    requestDataMap.put(new ADLong(key), data);
  }

  public static RequestData removeRequestData(long key) {
    return removeRequestData(new ADLong(key));
  }

  /**
   * A missing entry does not make this a no-op: it stores a new RequestData with shouldBeCanceled
   * set and returns null, so a later getRequestData for that key sees a canceled request instead
   * of nothing.
   */
  public static RequestData removeRequestData(ADLong key) {
    if (logger.isDebugEnabled()) {
      logger.debug("Removal request received for request entry:" + key.get());
    }

    RequestData data = requestDataMap.remove(key);
    if (data == null) {
      // No entry yet: leave a placeholder marking the request as canceled
      RequestData requestData = new RequestData();
      requestData.setShouldBeCanceled(true);
      setRequestData(key.get(), requestData);
    }
    else {
      // An existing entry has been taken out of the map, so its counters are settled here;
      // decrementCounters acts only if a required snapshot was never processed.
      decrementCounters(data);
    }

    // Runs in both branches. For example, key 42 removes the "42" entry from the request ID map.
    requestIDMap.remove(String.valueOf(key.get().longValue()));

    return data;
  }

  /**
   * Decrements the snapshot policy counters for a request whose required snapshot was not processed.
   */
  public static void decrementCounters(RequestData data) {
    if (logger.isDebugEnabled()) {
      logger.debug("DecrementCounters request received.");
    }

    // if a snapshot is required but was not processed..
    final boolean requiredSnapshotMissing = (data.snapshotRequired && !data.didProcessSnapshot);
    // Worked case: snapshotRequired true and didProcessSnapshot false means the handler
    // decrements, using isOriginating to choose the counters; every other combination only logs at
    // debug level. The data argument must be non-null.
    if (requiredSnapshotMissing) {
      snapshotPolicyHandler.decrementCounters(data.isOriginating);
    } else {
      if (logger.isDebugEnabled()) {
        PHPAgentProtobufs.BTInfoResponse resp = data.getBtInfoResponse();
        // The logged request ID stays 0 when no BTInfoResponse has been built for this request
        // yet.
        long requestID = 0;
        if (resp != null) {
          requestID = resp.getRequestID();
        }
        if (!data.snapshotRequired) {
          logger.debug("DecrementCounters skipped since no snapshot was required: " + requestID);
        } else if (data.didProcessSnapshot) {
          logger.debug("DecrementCounters skipped since snapshot was processed: " + requestID);
        }
      }
    }
  }

  /**
   * Mutable per-request record holding the business transaction id and originating flag, overflow
   * details, the snapshot trigger, the snapshot flags and the built response; the trigger starts
   * as EMPTY_TRIGGER, and no field is synchronized.
   */
  public static class RequestData {
    private long btID;
    private long diagSessionreqCounterVersion;
    private boolean didProcessSnapshot;
    private boolean snapshotRequired;
    private boolean shouldBeCanceled;
    private SnapshotTrigger trigger = SnapshotTrigger.EMPTY_TRIGGER;
    private boolean isOriginating;
    private boolean isOverflow;
    private long overflowBTId;
    private PHPAgentProtobufs.BTInfoResponse btInfoResponse;

    public boolean shouldBeCanceled() {
      return shouldBeCanceled;
    }

    public void setShouldBeCanceled(boolean shouldBeCanceled) {
      this.shouldBeCanceled = shouldBeCanceled;
    }

    public long getDiagSessionreqCounterVersion() {
      return diagSessionreqCounterVersion;
    }

    public void setDiagSessionreqCounterVersion(long diagSessionreqCounterVersion) {
      this.diagSessionreqCounterVersion = diagSessionreqCounterVersion;
    }

    public PHPAgentProtobufs.BTInfoResponse getBtInfoResponse() {
      return btInfoResponse;
    }

    /**
     * A pending process call graph request from the proxy delegate is attached before the build
     * when one is present. The built response is then kept so that getBtInfoResponse and the error
     * log in createSnapshot can read it.
     */
    public PHPAgentProtobufs.BTInfoResponse buildAndSetBTInfoResponse(PHPAgentProtobufs.BTInfoResponse.Builder builder) {
      PHPAgentProtobufs.ProcessCallGraphRequest procCGReq = ProxyDelegate.getProxyDelegate().attachProcCGReqIfPresent();
      if (procCGReq != null) {
        builder.setProcessCallGraphReq(procCGReq);
      }
      btInfoResponse = builder.build();
      return btInfoResponse;
    }


    /**
     * Both values are set together; isOriginating later decides which counters decrementCounters
     * reduces.
     */
    public void setBtID(long btID, boolean isOriginating) {
      this.btID = btID;
      this.isOriginating = isOriginating;
    }

    public long getBtID() {
      return btID;
    }

    public boolean isOverflow() {
      return isOverflow;
    }

    public void setOverflow(boolean overflow) {
      isOverflow = overflow;
    }

    public long getOverflowBTId() {
      return overflowBTId;
    }

    public void setOverflowBTId(long overflowBTId) {
      this.overflowBTId = overflowBTId;
    }

    public void setTrigger(SnapshotTrigger trigger) {
      this.trigger = trigger;
    }

    public void setSnapshotRequired(boolean snapshotRequired) {
      this.snapshotRequired = snapshotRequired;
    }

    public void processSnapshot(ICurrentTransactionContext transactionContext, CallGraph callGraph,
                                SnapshotExitCallSummary exitCallSummary, String processID,
                                String eumGUID,
                                String processSnapshotGUIDs,
                                String parentSnapshotGUID, String parentSnapshotExitGUID,
                                IRequestDataGatherer protobufDataGatherer, int totalTimeMS) {

      // createSnapshot returns null when the trigger is null or does not call for a snapshot.
      // Returning here leaves didProcessSnapshot false, so a later removal of a request with
      // snapshotRequired set will still decrement the counters.
      final Snapshot snapshot = createSnapshot(transactionContext, exitCallSummary);
      if (snapshot == null) {
        return;
      }

      snapshot.setCallGraph(callGraph);

      // The call graph root's time takes precedence over totalTimeMS. For example, totalTimeMS 500
      // with a root time of 480 gives 480, and with no call graph or root the result is 500.
      int timeTaken = totalTimeMS;
      if (callGraph != null && callGraph.getRoot() != null) {
        timeTaken = callGraph.getRoot().getTimeSpentInMilliSec();
      }
      snapshot.setTimeTaken((int) (timeTaken));

      ICurrentRequestContext crc = TransactionMonitoringService.getTransactionMonitor().getCurrentRequestContext();

      TransactionMonitoringService.getTransactionMonitor().fillSnapshotWithCSD(transactionContext, crc);

      snapshot.getCurrentSegmentData().getDataGatherers().add(protobufDataGatherer);

      // Add the PHP process ID.
      snapshot.addToProperty("ProcessID", processID);
      // Null values skip the property; the emptiness asserts run only when assertions are enabled,
      // so otherwise an empty string is still added.
      if (eumGUID != null) {
        assert (!eumGUID.isEmpty());
        snapshot.addToProperty("EUM Request GUID", eumGUID);
      }
      if (processSnapshotGUIDs != null) {
        assert (!processSnapshotGUIDs.isEmpty());
        snapshot.addToProperty("Process Snapshot GUIDs", processSnapshotGUIDs);
      }
      if (logger.isDebugEnabled()) {
        logger.debug("Adding Incoming CrossApp Snapshot Details. parentSnapshotGUID: " + parentSnapshotGUID
                        + " and parentSnapshotExitGUID: " + parentSnapshotExitGUID
        );
      }
      if (parentSnapshotGUID != null) {
        assert (!parentSnapshotGUID.isEmpty());
        snapshot.addToProperty("Parent Snapshot GUID", parentSnapshotGUID);
      }
      if (parentSnapshotExitGUID != null) {
        assert (!parentSnapshotExitGUID.isEmpty());
        snapshot.addToProperty("Parent Snapshot Exit GUID", parentSnapshotExitGUID);
      }

      // The total time comes from the snapshot's time taken as set above. didProcessSnapshot is
      // set only after onTransactionEnd returns, so if an exception escapes first, the flag stays
      // false.
      transactionContext.setTotalTime(snapshot.getTimeTaken());
      TransactionMonitoringService.getTransactionMonitor().onTransactionEnd(transactionContext);

      didProcessSnapshot = true;
    }

    private Snapshot createSnapshot(ICurrentTransactionContext transactionContext,
                                    SnapshotExitCallSummary exitCallSummary) {
      if (trigger == null) {
        logger.error("Trigger is null in the RequestData cache for requestID:" + btInfoResponse.getRequestID() + " and messageID:" + btInfoResponse.getMessageID());
        return null;
      }

      // Only a snapshot-triggering trigger builds a snapshot. The new snapshot is attached to the
      // transaction context and stamped with the trigger's diagnostic session ID and eligibility
      // evaluator.
      if (trigger.isTriggerSnapshot()) {

        final Snapshot snapshot = transactionContext.createSnapshot(
                getSnapshotTriggerPolicyName(trigger),

                trigger.getDetail(),
                snapshotPolicyHandler,
                exitCallSummary);

        transactionContext.setSnapshot(snapshot);
        snapshot.setDiagnosticSessionGUID(trigger.getDiagnosticSessionID());
        snapshot.setEligibilityEvaluator(trigger.getEligibilityEvaluator());

        return snapshot;

      } else {
        if (logger.isDebugEnabled()) {
          logger.debug("Snapshot not needed.");
        }
      }
      return null;
    }

    private static String getSnapshotTriggerPolicyName(SnapshotTrigger trigger) {
      // Continuing triggers are named under the CONTINUING policy whatever their own policy is;
      // all other triggers use their own snapshot policy.
      if (ProxySnapshotTriggers.isContinuingTrigger(trigger)) {
        return EnumHelper.getName(SnapshotPolicy.CONTINUING, SnapshotPolicy.CONTINUING);
      }
      return EnumHelper.getName(trigger.getSnapshotPolicy(), trigger.getSnapshotPolicy());
    }
  }

  /**
   * Expiry goes through removeRequestData, so a timed-out entry has its counters decremented and
   * its request ID mapping dropped, as with an explicit removal, and a warning is logged with the
   * key.
   */
  static class ConcurrentRequestCleanerMap<K, V> extends ConcurrentTimerMap<K, V> {
    public ConcurrentRequestCleanerMap(IAgentScheduledExecutorService scheduler, long delay, long period) {
      super(scheduler, delay, period);
    }

    @Override
    public V expireEntry(K key) {
      V value = (V) removeRequestData((ADLong) key);
      logger.warn("Cleaning timed out snapshot cache entry:" + key);
      return value;
    }
  }
}

/*
 * Keeps a static, bounded queue of process snapshot requests and tracks the one currently handed
 * out. insert queues requests and raises hasProcessSnapshotReqs. getProcSnapRequest takes one
 * request, records it as current, and clears the flag once it finds the queue empty. init must be
 * called to schedule the cleaner, which periodically drops queued requests older than ten minutes
 * and a current request older than two. The class lock is taken around flag updates, handing out
 * or clearing the current request, and the cleaner's sweep.
 */
package com.appdynamics.ee.agent.proxy;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.commonservices.timeskewhandling.spi.IControllerTimeSkewHandler;
import com.fenvetra.ee.agent.configuration.impl.AgentSchedulerManager;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.CallElement;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.ProcessCallGraphData;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.ProcessSnapshotNodeRequest;
import com.fenvetra.ee.util.javaspecific.threads.IAgentRunnable;
import com.fenvetra.ee.util.spi.AgentTimeUnit;

import java.util.concurrent.ArrayBlockingQueue;

public class ProcessSnapshotHandler {
    static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.proxy.ProcessSnapshotHandler");
    /**
     * Holds at most 100 pending requests; ArrayBlockingQueue.add throws IllegalStateException when
     * the queue is full.
     */
    private static ArrayBlockingQueue<ProcessSnapshotNodeRequest> snapRequestsQueue = new ArrayBlockingQueue<ProcessSnapshotNodeRequest>(100);
    /**
     * Volatile so that getCurrentSnapshotRequest, which reads without the lock, sees the latest
     * value written under it.
     */
    private static volatile ProcessSnapshotNodeRequest currentSnapshotRequest;
    // variable to indicate that process snapshot requests are in queue, should be synchronized
    public static volatile boolean hasProcessSnapshotReqs = false;
    /**
     * Stays -1 until setLatestTimestamp is first called.
     */
    private static long procSnapReqConfigTimestamp = -1;

    private static final long EXPIRY_REQUESTS = 10 * 60 * 1000; // 10 minutes
    private static final long EXPIRY_CURRENT_REQUEST = 2 * 60 * 1000; // 2 minutes

    /**
     * The first cleaner run comes after 60 seconds, then the cleaner runs with a 60 second delay
     * between runs. The skew handler comes from the transaction monitor's config channel, so that
     * monitor must already exist.
     */
    public static void init() {
        ProcessSnapshotCleaner cleaner = new ProcessSnapshotCleaner(TransactionMonitoringService.getTransactionMonitor().getConfigChannel().getSkewHandler());
        AgentSchedulerManager.getAgentGlobalScheduler().scheduleWithFixedDelay(
                cleaner, 60L, 60L, AgentTimeUnit.SECONDS);
    }
    /**
     * Null or empty input is ignored and leaves the flag unchanged. Requests are queued before the
     * flag is raised, so a reader that sees true will find them unless they were already taken or
     * expired.
     */
    public static void insert(ProcessSnapshotNodeRequest[] snapRequests) {
        if(snapRequests == null || snapRequests.length == 0) {
            return;
        }
        for(ProcessSnapshotNodeRequest snapRequest : snapRequests) {
            snapRequestsQueue.add(snapRequest);
        }
        synchronized (ProcessSnapshotHandler.class) {
            hasProcessSnapshotReqs = true;
        }
    }

    public static ProcessSnapshotNodeRequest getProcSnapRequest() {
        synchronized (ProcessSnapshotHandler.class) {
            // poll returns null instead of blocking on an empty queue. Only this path clears the
            // flag, so the flag drops only after a consumer finds nothing left.
            ProcessSnapshotNodeRequest val = snapRequestsQueue.poll();
            if(val == null) {
                hasProcessSnapshotReqs = false;
                return null;
            }
            if(logger.isDebugEnabled()) {
                logger.debug("Sending process snapshot request to agent: " + val.getId());
            }
            // The request handed out replaces any earlier current request until
            // resetCurrentSnapshotRequest or the cleaner clears it.
            currentSnapshotRequest = val;
            return val;
        }
    }

    /**
     * Sums the milliseconds of the top-level call elements only, without visiting children; for
     * example, roots of 120 and 30 ms give 150.
     */
    public static int getTimeTaken(ProcessCallGraphData processCallGraphData) {
        CallElement[] roots = processCallGraphData.getCallGraph().getRoots();
        int total = 0;
        for(CallElement root : roots) {
            total += root.getTimeSpentInMilliSec();
        }
        return total;
    }

    public static void setLatestTimestamp(long aTimestamp) {
        procSnapReqConfigTimestamp = aTimestamp;
    }

    public static long getLatestTimestamp() {
        return procSnapReqConfigTimestamp;
    }

    public static ProcessSnapshotNodeRequest getCurrentSnapshotRequest() {
        return currentSnapshotRequest;
    }

    public static void resetCurrentSnapshotRequest() {
        synchronized (ProcessSnapshotHandler.class) {
            currentSnapshotRequest = null;
        }
    }

    private static class ProcessSnapshotCleaner implements IAgentRunnable {

        private IControllerTimeSkewHandler skewHandler;
        ProcessSnapshotCleaner(IControllerTimeSkewHandler skewHandler) {
            this.skewHandler = skewHandler;
        }

        @Override
        public void run() {
            // Each cutoff is now minus its window, adjusted by the skew handler. For example, at
            // now = 1,000,000 ms and before adjustment, the current-request cutoff is 880,000, so
            // a request stamped 880,000 or earlier expires.
            long activeReqExpiryTime = skewHandler.adjustWithSkew(System.currentTimeMillis() - EXPIRY_REQUESTS);
            long currentReqExpiryTime = skewHandler.adjustWithSkew(System.currentTimeMillis() - EXPIRY_CURRENT_REQUEST);
            synchronized (ProcessSnapshotHandler.class) {
                if(currentSnapshotRequest != null && currentReqExpiryTime >= currentSnapshotRequest.getTimestamp()) {
                    logger.info("Expiring the current snapshot request :" + currentSnapshotRequest.getId());
                    currentSnapshotRequest = null;
                }
                // Removing from the queue while iterating it is allowed: ArrayBlockingQueue
                // iterators are weakly consistent and do not throw
                // ConcurrentModificationException.
                for(ProcessSnapshotNodeRequest snapRequest : snapRequestsQueue) {
                    if(activeReqExpiryTime >= snapRequest.getTimestamp()) {
                        logger.info("Expiring the snapshot requests from queue :" + snapRequest.getId());
                        snapRequestsQueue.remove(snapRequest);
                    }
                }
            }
        }
    }
}

package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFastTransactionExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.TransactionCorrelatorInstance;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.HTTPCurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.HTTPHost;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ComponentLink;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

import java.util.ArrayList;
import java.util.List;

/**
 * Shared steps of async exit calls: the caller chain that carries the async exit's ADD id, the
 * correlation header built from it, the snapshot markers of an async start and end, and the exit
 * call the end side rebuilds from what the start side recorded.
 */
public class AsyncExitPointUtil {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.AsyncExitPointUtil");

    /** Marks a snapshot exit call as asynchronous; the end side drops it from a reused start snapshot. */
    public static final NameValuePair ASYNC_PROPERTY = new NameValuePair("Asynchronous", "true");
    /** Marks the snapshot exit call of an async start. */
    public static final NameValuePair ASYNC_EXIT_START_PROPERTY = new NameValuePair("Async Exit", "AsyncStart");
    /** Marks the snapshot exit call of an async end. */
    public static final NameValuePair ASYNC_EXIT_END_PROPERTY = new NameValuePair("Async Exit", "AsyncEnd");

    private AsyncExitPointUtil() {
    }

    /**
     * Copies the transaction's caller chain and records the async exit's ADD id on its tail, the
     * same way an in-process thread hand-off is recorded: an empty chain gets a link from this
     * component, a last link that captured a thread fork gets its thread id replaced (on a copy),
     * and any other chain gets a new link appended. A null id leaves the copy as it is. The
     * transaction's own chain is never changed.
     */
    public static List<ComponentLink> getCallerChainWithAddId(TransactionMonitor txMonitor, Long addId,
                                                              ICurrentTransactionContext ctc) {
        // The transaction's list is copied first, so the add and set below only ever touch the
        // copy. An empty or null caller list gives an empty copy.
        List<ComponentLink> chain = new ArrayList<ComponentLink>();
        if (ctc != null && ctc.getCallerComponentList() != null) {
            chain.addAll(ctc.getCallerComponentList());
        }
        // Without an ADD id there is nothing to record, so the caller still gets the copied chain,
        // unchanged.
        if (addId == null) {
            return chain;
        }
        // The id is stored as its decimal text; for example, 42L becomes "42".
        String threadAddId = String.valueOf(addId);
        // A link added here names this component as its source, with no target component and no
        // exit point type.
        String toComponent = null;
        TransactionExitPointType exitPointType = null;
        if (chain.isEmpty()) {
            chain.add(new ComponentLink(TransactionMonitoringService.getComponentIDString(), threadAddId, toComponent, exitPointType));
        } else {
            ComponentLink last = chain.get(chain.size() - 1);
            // A fork link has its thread id swapped rather than getting a second link appended for
            // the same hand-off.
            if (last.isCapturingThreadFork()) {
                // A new link is built instead of changing the last one, because the copy holds the
                // same link objects as the transaction's list.
                ComponentLink replaced = new ComponentLink(last.getFromComponentID(), threadAddId,
                        last.getToComponentID(), last.getExitPointType(), last.getExitPointSubType());
                chain.set(chain.size() - 1, replaced);
            } else {
                chain.add(new ComponentLink(TransactionMonitoringService.getComponentIDString(), threadAddId, toComponent, exitPointType));
            }
        }
        return chain;
    }

    /**
     * The correlation header for an async exit, built from the given caller chain. No transaction
     * gives no header.
     */
    public static String getAsyncCorrelationHeader(IADLogger log, TransactionMonitor txMonitor,
                                                   ICurrentTransactionContext ctc,
                                                   TransactionCorrelatorInstance txCorrelator,
                                                   List<ComponentLink> chain,
                                                   TransactionExitPointType exitPointType,
                                                   String exitPointTypeString, boolean inBound) {
        // Only ctc is checked, so txCorrelator must be non-null whenever a transaction is in
        // progress.
        if (ctc == null) {
            log.debug("No transaction in progress, no async correlation header for " + exitPointTypeString);
            return null;
        }
        String header = txCorrelator.getCorrelationHeader(ctc, chain, true);
        // The guard skips building the message string when debug is off.
        if (log.isDebugEnabled()) {
            log.debug("Async correlation header for exit [" + exitPointType + "/" + exitPointTypeString
                    + "] inBound=" + inBound + ": " + header);
        }
        return header;
    }

    /**
     * Marks the snapshot exit call as the start of an async exit. A null snapshot stays null.
     */
    public static SnapshotExitCall addAsyncExitPropertyToSnapshot(SnapshotExitCall snapshotExitCall,
                                                                  TransactionMonitor txMonitor,
                                                                  ICurrentTransactionContext ctc) {
        if (snapshotExitCall == null) {
            return null;
        }
        // Both markers go on the same exit call. The end side drops ASYNC_PROPERTY from a reused
        // start snapshot but keeps the start marker.
        snapshotExitCall.addProperties(ASYNC_PROPERTY);
        snapshotExitCall.addProperties(ASYNC_EXIT_START_PROPERTY);
        return snapshotExitCall;
    }

    /**
     * While the async exit's ADD is not registered yet (null id), the current transaction is not
     * marked as starting an async exit, so the call is reported as a plain exit.
     */
    public static void removeAsyncExitInfoIfNullAddId(Long addId, TransactionMonitor txMonitor) {
        // A registered id, or no monitor, leaves the transaction marked as an async start.
        if (addId != null || txMonitor == null) {
            return;
        }
        ICurrentTransactionContext ctc = txMonitor.getCurrentTransaction();
        if (ctc != null) {
            logger.debug("Async exit ADD not registered yet, reporting the exit as synchronous");
            // The flag is cleared only on the current transaction, and only while it exists.
            ctc.setStartOfAsync(false);
        }
    }

    /**
     * The exit call an async end reports: it times from the recorded start, so the response time
     * spans the whole async call.
     */
    public static HTTPCurrentExitCall generateHttpCurrentExitCall(AFastTransactionExitPointInterceptor interceptor,
                                                                  HTTPHost httpHost,
                                                                  AsyncExitCorrelationInfo correlationInfo) {
        // correlationInfo must be non-null. Both the millisecond and the nanosecond start are
        // carried over, so wall time and elapsed time both span the whole call.
        return new HTTPCurrentExitCall(interceptor, correlationInfo.getStartTimeInMS(),
                correlationInfo.getStartTimeInNS(), httpHost);
    }
}

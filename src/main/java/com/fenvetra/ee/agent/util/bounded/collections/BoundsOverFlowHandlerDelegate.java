package com.fenvetra.ee.agent.util.bounded.collections;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.BoundedCollectionOverFlowHandler;

/**
 * The process-wide point where bounded collections report overflows; it hands them to the monitor
 * set last (none until the transaction monitor sets one).
 */
public final class BoundsOverFlowHandlerDelegate {

    private static final BoundsOverFlowHandlerDelegate INSTANCE = new BoundsOverFlowHandlerDelegate();

    /**
     * Volatile so a handler set on one thread is seen by collections reporting from others.
     */
    private volatile BoundedCollectionOverFlowHandler overFlowMonitor;

    private BoundsOverFlowHandlerDelegate() {
    }

    public static BoundsOverFlowHandlerDelegate getInstance() {
        return INSTANCE;
    }

    public void setOverFlowMonitor(BoundedCollectionOverFlowHandler overFlowMonitor) {
        // The last call wins, and null stops reporting.
        this.overFlowMonitor = overFlowMonitor;
    }

    /**
     * @param serviceName the service owning the collection
     * @param limitName   the name of the collection's limit (the node property that sets it)
     * @param limit       the limit that was reached
     */
    public void onBoundsExceeded(String serviceName, String limitName, int limit) {
        // Reading the field once means a concurrent reset cannot null it between the check and the
        // call. With no handler, overflows go unreported.
        BoundedCollectionOverFlowHandler monitor = overFlowMonitor;
        if (monitor != null) {
            monitor.onBoundsExceeded(serviceName, limitName, limit);
        }
    }
}

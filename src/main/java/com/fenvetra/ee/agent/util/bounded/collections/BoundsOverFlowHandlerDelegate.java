package com.fenvetra.ee.agent.util.bounded.collections;

/**
 * The process-wide point where bounded collections report overflows; it hands them to the monitor
 * set last (none until the transaction monitor sets one).
 */
public final class BoundsOverFlowHandlerDelegate implements IBoundsOverFlowMonitor {

    private static final BoundsOverFlowHandlerDelegate INSTANCE = new BoundsOverFlowHandlerDelegate();

    private volatile IBoundsOverFlowMonitor overFlowMonitor;

    private BoundsOverFlowHandlerDelegate() {
    }

    public static BoundsOverFlowHandlerDelegate getInstance() {
        return INSTANCE;
    }

    public void setOverFlowMonitor(IBoundsOverFlowMonitor overFlowMonitor) {
        this.overFlowMonitor = overFlowMonitor;
    }

    public void onBoundsExceeded(String serviceName, String limitName, int limit) {
        IBoundsOverFlowMonitor monitor = overFlowMonitor;
        if (monitor != null) {
            monitor.onBoundsExceeded(serviceName, limitName, limit);
        }
    }
}

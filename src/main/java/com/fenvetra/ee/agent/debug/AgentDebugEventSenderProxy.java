package com.fenvetra.ee.agent.debug;

/**
 * Reaches the debug event sender for metric events only while someone listens to them, so the
 * callers need no check of their own.
 */
public final class AgentDebugEventSenderProxy {

    private static final AgentDebugEventSenderProxy INSTANCE = new AgentDebugEventSenderProxy();

    private AgentDebugEventSenderProxy() {
    }

    public static AgentDebugEventSenderProxy getInstance() {
        return INSTANCE;
    }

    public void sendMetricDebugEventDropped(Object metrics) {
        // The flag is checked before anything is built or called, so with no metric listener the
        // call costs one volatile read.
        if (AgentDebugEventSender.hasMetricListeners) {
            AgentDebugEventSender.getInstance().sendMetricDebugEventDropped(metrics);
        }
    }
}

package com.appdynamics.apm.appagent.api;

/**
 * Where the application-facing API reaches the agent: the agent sets its delegates at start.
 * Until it does, pages get no end-user monitoring script.
 */
public final class AgentDelegate {

    /**
     * Default answer for both checks is false, so nothing is injected until the agent sets a
     * delegate.
     */
    private static final IEndUserMonitoringDelegate NO_INJECTION = new IEndUserMonitoringDelegate() {
        @Override
        public boolean doInjectHeader() {
            return false;
        }

        @Override
        public boolean doInjectFooter() {
            return false;
        }
    };

    /**
     * Volatile, so a delegate set on the agent's thread is seen on request threads.
     */
    private static volatile IEndUserMonitoringDelegate endUserMonitoringDelegate = NO_INJECTION;

    private AgentDelegate() {
    }

    public static IEndUserMonitoringDelegate getEndUserMonitoringDelegate() {
        return endUserMonitoringDelegate;
    }

    public static void setEndUserMonitoringDelegate(IEndUserMonitoringDelegate delegate) {
        // Null restores the default, so the getter never returns null.
        endUserMonitoringDelegate = delegate == null ? NO_INJECTION : delegate;
    }
}

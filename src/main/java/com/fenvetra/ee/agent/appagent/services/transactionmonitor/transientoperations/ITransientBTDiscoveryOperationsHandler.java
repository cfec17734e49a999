package com.fenvetra.ee.agent.appagent.services.transactionmonitor.transientoperations;

import com.fenvetra.ee.agent.commonservices.transientoperations.ITransientSessionOperationsHandler;

/**
 * A transient BT discovery session: while it runs, the transactions the agent would detect and the
 * stacks of exit calls made outside any transaction are reported to the user who started it.
 */
public interface ITransientBTDiscoveryOperationsHandler extends ITransientSessionOperationsHandler
{
    /**
     * @return the running session's settings, or null when no session runs
     */
    TransientBTDiscoveryOperationsHandler.SessionConfig getTransientBTDiscoveryConfig();

    /**
     * True while a session is running.
     */
    boolean isTransientOperationsSessionActive();

    /**
     * True when exit point stacks should no longer be reported for the session.
     */
    boolean isExitPointReportingLimitReached();

    /**
     * Reports an object of the session (a discovered BT, an exit point stack) under the reporter
     * that handles that kind; false when not taken.
     */
    boolean reportObject(Object reported, Class<?> reporter);
}

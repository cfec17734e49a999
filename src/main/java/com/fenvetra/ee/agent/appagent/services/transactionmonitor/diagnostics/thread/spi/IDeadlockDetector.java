package com.fenvetra.ee.agent.appagent.services.transactionmonitor.diagnostics.thread.spi;

/**
 * Looks for deadlocked threads of the application periodically.
 */
public interface IDeadlockDetector
{
    /**
     * (Re)schedules the check every given number of seconds; 0 or less stops it.
     */
    void schedule(int intervalInSeconds);
}

package com.fenvetra.ee.agent.appagent.services.transactionmonitor.network.socketevents;

/**
 * Collects the socket events of the application's threads.
 */
public interface ISocketEventReporter
{
    /**
     * @param key what the events are kept for; null for the current thread
     * @return the holder of the events (never null)
     */
    SocketEventHolder getHolder(Object key);

    /**
     * The no-op reporter discards events passed here.
     */
    void report(SocketEvent event);
}

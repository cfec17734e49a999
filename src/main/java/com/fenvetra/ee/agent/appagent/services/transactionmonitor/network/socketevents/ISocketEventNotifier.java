package com.fenvetra.ee.agent.appagent.services.transactionmonitor.network.socketevents;

/**
 * Told of each socket event as it happens.
 */
public interface ISocketEventNotifier
{
    /**
     * The no-op implementation drops every event.
     */
    void notifySocketEvent(SocketEvent event);
}

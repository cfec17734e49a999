package com.fenvetra.ee.agent.appagent.services.transactionmonitor.network.socketevents;

/**
 * The notifier in place while no network visibility agent is attached.
 */
public class NoOpSocketEventNotifier implements ISocketEventNotifier
{
    /**
     * The event is dropped.
     */
    @Override
    public void notifySocketEvent(SocketEvent event)
    {
        // no network visibility agent to tell
    }
}

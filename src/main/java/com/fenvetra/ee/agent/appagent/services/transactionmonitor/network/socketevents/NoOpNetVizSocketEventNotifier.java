package com.fenvetra.ee.agent.appagent.services.transactionmonitor.network.socketevents;

/**
 * The network visibility notifier in place while no network visibility agent is attached.
 */
public class NoOpNetVizSocketEventNotifier implements INetVizSocketEventNotifier
{
    /**
     * Both methods drop the context, so callers can notify without checking for an attached agent.
     */
    @Override
    public void notifyEntryCall(NetVizContext context)
    {
        // no network visibility agent to tell
    }

    @Override
    public void notifyExitCall(NetVizContext context)
    {
        // no network visibility agent to tell
    }
}

package com.fenvetra.ee.agent.appagent.services.transactionmonitor.network.socketevents;

/**
 * Network visibility's side: told which sockets an entry into this tier and an exit call out of it
 * used, with the components on both ends.
 */
public interface INetVizSocketEventNotifier
{
    void notifyEntryCall(NetVizContext context);

    /**
     * The exit counterpart of notifyEntryCall, made with the same kind of context.
     */
    void notifyExitCall(NetVizContext context);
}

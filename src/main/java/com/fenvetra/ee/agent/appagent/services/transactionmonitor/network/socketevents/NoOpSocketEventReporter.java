package com.fenvetra.ee.agent.appagent.services.transactionmonitor.network.socketevents;

/**
 * The reporter in place while no network visibility agent is attached: it keeps no events.
 */
public class NoOpSocketEventReporter implements ISocketEventReporter
{
    /**
     * One shared holder serves every key. addEvent always returns false, so registerExitCall
     * reports nothing registered.
     */
    private static final SocketEventHolder EMPTY_HOLDER = new SocketEventHolder()
    {
        @Override
        public boolean addEvent(SocketEvent event)
        {
            return false;
        }
    };

    @Override
    public SocketEventHolder getHolder(Object key)
    {
        // The key is ignored, and the same empty holder is always returned.
        return EMPTY_HOLDER;
    }

    @Override
    public void report(SocketEvent event)
    {
        // no network visibility agent: events are not kept
    }
}

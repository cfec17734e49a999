package com.fenvetra.ee.agent.appagent.services.transactionmonitor.netviz;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.network.socketevents.SocketEvent;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.network.socketevents.SocketEventManager;
import com.fenvetra.ee.util.string.StringOperations;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Adds the destination an exit call names (host and port) to the socket events of the current
 * thread, so that network visibility links the exit call to that destination even when no socket
 * of it is seen.
 */
@Singleton
public class NetVizExitNotificationHandler
{
    public static final String SOCKET_TYPE = "EXIT";
    /**
     * The local end of an exit known only by name is unknown. It is recorded as this placeholder
     * host with port 0.
     */
    private static final String LOCAL = "<local>";

    private final SocketEventManager socketEventManager;

    @Inject
    public NetVizExitNotificationHandler(SocketEventManager socketEventManager)
    {
        this.socketEventManager = socketEventManager;
    }

    /**
     * @return whether an event was registered (collection on, host known)
     */
    public boolean registerExitCall(ISocketInfoExitCall exitCall)
    {
        // Nothing is recorded without a host. A missing port alone does not stop registration.
        if (exitCall == null || socketEventManager == null || !socketEventManager.isEnabled()
                || StringOperations.isEmpty(exitCall.getHost()))
        {
            return false;
        }
        // A port that cannot be parsed becomes 0, e.g. "8080" gives 8080 and "" gives 0.
        int port = (int) StringOperations.safeParseLong(exitCall.getPort(), 0L);
        // The library class recorded is the exit call's own class.
        SocketEvent event = new SocketEvent(SOCKET_TYPE, LOCAL, 0, exitCall.getHost(), port, exitCall.getClass().getName());
        // A null key selects the current thread's holder. The holder's answer is returned as is,
        // and the no-op holder always answers false.
        return socketEventManager.getReporter().getHolder(null).addEvent(event);
    }
}

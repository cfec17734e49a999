package com.fenvetra.ee.agent.appagent.services.transactionmonitor.network.socketevents.instrumentation.events;

/**
 * Reports a socket being closed (after Socket.close). The event is reported while socket events are collected.
 */
public class SocketClosedInterceptor extends ASocketEventInterceptor
{
    public static final String SOCKET_TYPE = "CLOSE";

    public SocketClosedInterceptor()
    {
        // False: the socket being closed is the object close was invoked on.
        super(SOCKET_TYPE, false, "SocketClosedInterceptor");
    }
}

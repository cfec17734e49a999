package com.fenvetra.ee.agent.appagent.services.transactionmonitor.network.socketevents.instrumentation.events;

/**
 * Reports a socket that connected (after Socket.connect). The event is reported while socket events are collected.
 */
public class SocketConnectedInterceptor extends ASocketEventInterceptor
{
    public static final String SOCKET_TYPE = "CONNECT";

    public SocketConnectedInterceptor()
    {
        // False: the connecting socket is the object connect was invoked on.
        super(SOCKET_TYPE, false, "SocketConnectedInterceptor");
    }
}

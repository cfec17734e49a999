package com.fenvetra.ee.agent.appagent.services.transactionmonitor.network.socketevents.instrumentation.events;

/**
 * Reports the socket a server socket accepted (the socket accept returns). The event is reported while socket events are collected.
 */
public class SocketAcceptedInterceptor extends ASocketEventInterceptor
{
    public static final String SOCKET_TYPE = "ACCEPT";

    public SocketAcceptedInterceptor()
    {
        // True, because accept is invoked on the server socket and the accepted socket is its
        // return value.
        super(SOCKET_TYPE, true, "SocketAcceptedInterceptor");
    }
}

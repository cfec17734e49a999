package com.fenvetra.ee.agent.appagent.services.transactionmonitor.network.socketevents.instrumentation.streams;

import javax.inject.Inject;

/**
 * Reports the socket a socket stream or channel reads from. Calls on agent threads are not reported.
 */
public class SocketEventStreamReadInterceptor extends ASocketEventStreamReportingInterceptor
{
    public static final String SOCKET_TYPE = "READ";

    @Inject
    public SocketEventStreamReadInterceptor()
    {
        // Reported at begin, so the READ event is sent before the read itself runs.
        super(SOCKET_TYPE, "SocketEventStreamReadInterceptor");
    }
}

package com.fenvetra.ee.agent.appagent.services.transactionmonitor.network.socketevents.instrumentation.streams;

import javax.inject.Inject;

/**
 * Reports the socket a socket stream or channel writes to. Calls on agent threads are not reported.
 */
public class SocketEventStreamWriteInterceptor extends ASocketEventStreamReportingInterceptor
{
    public static final String SOCKET_TYPE = "WRITE";

    @Inject
    public SocketEventStreamWriteInterceptor()
    {
        // Reported at begin, so the WRITE event is sent before the write itself runs.
        super(SOCKET_TYPE, "SocketEventStreamWriteInterceptor");
    }
}

package com.fenvetra.ee.agent.appagent.services.transactionmonitor.network;

import java.net.Socket;

/**
 * A socket found behind a stream or channel of the application.
 */
public class SocketWrapper
{
    private final Socket socket;

    /**
     * The socket may be null. Callers check getSocket() before use.
     */
    public SocketWrapper(Socket socket)
    {
        this.socket = socket;
    }

    public Socket getSocket()
    {
        return socket;
    }
}

package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.websockets;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;

/**
 * Exit call of a message sent over a web socket session; the backend is the session's remote
 * endpoint.
 */
public class WebSocketExitCall extends CurrentExitCall
{
    private final Object session;
    private final String endpoint;

    public WebSocketExitCall(WebSocketExitInterceptor interceptor, Object session)
    {
        super(interceptor);
        this.session = session;
        // The endpoint is read once, when the exit call is created. The lookup also caches it in
        // WebSocketSessions for later calls on the same session.
        this.endpoint = WebSocketSessions.getEndpointForSession(session);
    }

    public Object getSession()
    {
        return session;
    }

    /**
     * The remote endpoint (URI or address) of the session, or null when it is unknown.
     */
    public String getEndpoint()
    {
        return endpoint;
    }
}

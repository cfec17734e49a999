package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.websockets;

import com.fenvetra.ee.agent.appagent.services.bciengine.AFastTrackedMethodInterceptor;

/**
 * Runs when a session hands out its remote endpoint (the session is the invoked object, the remote
 * endpoint the return value): the remote endpoint is recorded as belonging to the session, so the
 * messages sent through it are exit calls to the session's endpoint.
 */
public class WebSocketRemoteEndpointInterceptor extends AFastTrackedMethodInterceptor
{
    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues,
                                       int transformationId)
    {
        return null;
    }

    @Override
    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName,
                                   Object[] paramValues, Throwable thrownException, Object returnValue, int transformationId)
    {
        WebSocketSessions.registerRemoteEndpoint(returnValue, invokedObject);
    }

    @Override
    public String getName()
    {
        return "com.fenvetra.tm.WebSocketRemoteEndpointInterceptor";
    }
}

package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.websockets;

import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Remembers the endpoint (request URI) of web socket sessions, of their remote endpoints and of the
 * message listeners added to them, so exit calls and transactions on a session can be named after
 * its endpoint. Entries go away with their session, remote endpoint or listener.
 */
public final class WebSocketSessions
{
    private static final Map<Object, String> endpointBySession = Collections.synchronizedMap(new WeakHashMap<Object, String>());
    private static final Map<Object, String> endpointByListener = Collections.synchronizedMap(new WeakHashMap<Object, String>());
    private static final Map<Object, String> endpointByRemoteEndpoint = Collections.synchronizedMap(new WeakHashMap<Object, String>());

    private WebSocketSessions()
    {
    }

    /**
     * The endpoint of a session (its request URI), or of the session a remote endpoint belongs
     * to; null when it cannot be read.
     */
    public static String getEndpointForSession(Object session)
    {
        if (session == null)
        {
            return null;
        }
        String endpoint = endpointBySession.get(session);
        if (endpoint == null)
        {
            endpoint = endpointByRemoteEndpoint.get(session);
        }
        if (endpoint != null)
        {
            return endpoint;
        }
        try
        {
            Object uri = ReflectionUtility.invokeMethod(session, "getRequestURI");
            if (uri != null)
            {
                endpoint = uri.toString();
                endpointBySession.put(session, endpoint);
            }
        }
        catch (Exception e)
        {
            // not a session (for example a remote endpoint without access to its session)
        }
        return endpoint;
    }

    /**
     * Records that a remote endpoint belongs to a session.
     */
    public static void registerRemoteEndpoint(Object remoteEndpoint, Object session)
    {
        String endpoint = getEndpointForSession(session);
        if (remoteEndpoint != null && endpoint != null)
        {
            endpointByRemoteEndpoint.put(remoteEndpoint, endpoint);
        }
    }

    /**
     * Records that a message listener was added to a session.
     */
    public static void registerMessageListener(Object listener, Object session)
    {
        String endpoint = getEndpointForSession(session);
        if (listener != null && endpoint != null)
        {
            endpointByListener.put(listener, endpoint);
        }
    }

    /**
     * The endpoint of the session a message listener was added to, or null when unknown.
     */
    public static String getEndpointForMessageListener(Object listener)
    {
        return listener == null ? null : endpointByListener.get(listener);
    }
}

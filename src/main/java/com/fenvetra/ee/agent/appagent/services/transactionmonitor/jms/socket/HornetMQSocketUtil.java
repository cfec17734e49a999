package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.socket;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.network.socketevents.SocketEvent;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

/**
 * The socket a HornetQ message came over: the message's session's connection gives the server's
 * remote address (e.g. "/10.1.2.3:5445").
 */
public final class HornetMQSocketUtil {

    private HornetMQSocketUtil() {
    }

    public static SocketEvent getSocketEventFromHornetMQ(Object message) throws ReflectionException {
        // The session is read from the message's field, made accessible, rather than through a
        // getter. A message without one gives null, and reflection failures reach the caller.
        Object session = ReflectionUtility.getField(message, "session", true);
        if (session == null) {
            return null;
        }
        Object connection = ReflectionUtility.invokeMethod(session, "getConnection");
        Object remote = connection == null ? null : ReflectionUtility.invokeMethod(connection, "getRemoteAddress");
        return SocketAddressParser.toSocketEvent(remote, message.getClass().getName());
    }
}

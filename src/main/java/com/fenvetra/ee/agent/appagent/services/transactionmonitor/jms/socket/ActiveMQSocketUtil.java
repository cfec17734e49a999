package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.socket;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.network.socketevents.SocketEvent;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

/**
 * The socket an ActiveMQ message came over: the message's connection's transport gives the
 * broker's remote address (e.g. "tcp://broker:61616").
 */
public final class ActiveMQSocketUtil {

    private ActiveMQSocketUtil() {
    }

    /**
     * Returns null when the message has no connection or the transport has no remote address.
     * Reflection failures reach the caller as ReflectionException.
     */
    public static SocketEvent getSocketEventFromActiveMQ(Object message) throws ReflectionException {
        Object connection = ReflectionUtility.invokeMethod(message, "getConnection");
        if (connection == null) {
            return null;
        }
        Object transport = ReflectionUtility.invokeMethod(connection, "getTransport");
        // A null transport gives a null address, which the parser turns into null.
        Object remote = transport == null ? null : ReflectionUtility.invokeMethod(transport, "getRemoteAddress");
        return SocketAddressParser.toSocketEvent(remote, message.getClass().getName());
    }
}

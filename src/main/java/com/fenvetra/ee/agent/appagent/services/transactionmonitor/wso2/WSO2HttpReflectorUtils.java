package com.fenvetra.ee.agent.appagent.services.transactionmonitor.wso2;

import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Reads the Netty objects of an outgoing WSO2 pass-through call: the HTTP request the target
 * request holds and the channel of the target handler.
 */
@Singleton
public class WSO2HttpReflectorUtils {

    @Inject
    public WSO2HttpReflectorUtils() {
    }

    /**
     * The Netty HttpRequest of the outgoing message: the object itself when it is one, else its
     * "nettyHttpRequest" (or "httpRequest") field.
     */
    public Object getRequestObject(Object message, IADLogger logger) {
        if (message == null) {
            return null;
        }
        // A message that already implements Netty's HttpRequest, directly or through a superclass,
        // is returned without any field lookup.
        if (ReflectionUtility.declaresInterfaceRecursively(message.getClass(), "io.netty.handler.codec.http.HttpRequest")) {
            return message;
        }
        // The "nettyHttpRequest" field is tried first; "httpRequest" is read only when the first
        // one yields null.
        Object request = ReflectionUtility.getSimpleGetterChainWithoutExceptionAndLogsRecursive(message, "nettyHttpRequest");
        if (request == null) {
            request = ReflectionUtility.getSimpleGetterChainWithoutExceptionAndLogsRecursive(message, "httpRequest");
        }
        if (request == null) {
            // The logger is used only on this path, so a null logger passes unnoticed whenever a
            // request is found.
            logger.debug("No Netty request in " + message.getClass().getName());
        }
        return request;
    }

    /**
     * The channel of the intercepted handler (its channel() or its context's channel()).
     */
    public Object getChannelObject(Object handler) {
        if (handler == null) {
            return null;
        }
        // The handler's own channel is tried first; the channel of its ctx is the fallback, and
        // null comes back when neither resolves.
        Object channel = ReflectionUtility.getSimpleGetterChainWithoutExceptionAndLogsRecursive(handler, "channel");
        if (channel == null) {
            channel = ReflectionUtility.getSimpleGetterChainWithoutExceptionAndLogsRecursive(handler, "ctx.channel");
        }
        return channel;
    }
}

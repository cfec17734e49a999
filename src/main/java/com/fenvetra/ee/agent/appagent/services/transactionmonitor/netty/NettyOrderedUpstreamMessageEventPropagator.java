package com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.AReflectiveHeaderPropagator;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

/**
 * Lets OpenTelemetry read and write the headers of the Netty 3 HttpRequest carried by an upstream MessageEvent (getMessage()) by reflection.
 */
public class NettyOrderedUpstreamMessageEventPropagator extends AReflectiveHeaderPropagator {
    /**
     * The logger is handed to the base class, which uses it for reflection failures while reading
     * or writing headers.
     */
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.OpenTelemetry.NettyOrderedUpstreamMessageEventPropagator");

    public NettyOrderedUpstreamMessageEventPropagator(Object request) {
        super(logger, request);
    }

    @Override
    protected void setHeader(Object carrier, String key, String value) throws ReflectionException {
        // The carrier is the MessageEvent, not the request, so the headers are reached through the
        // message it carries.
        Object message = ReflectionUtility.invokeMethod(carrier, "getMessage");
        // An event without a message has nowhere to hold the header, so the write is dropped
        // without an error.
        if (message != null) {
            // The parameter types must match Netty 3's setHeader(String, Object) exactly, or the
            // reflective lookup finds no method.
            ReflectionUtility.invokeMethod(message, "setHeader", new Class[]{String.class, Object.class}, new Object[]{key, value});
        }
    }

    @Override
    protected Object getHeader(Object carrier, String key) throws ReflectionException {
        Object message = ReflectionUtility.invokeMethod(carrier, "getMessage");
        // An event without a message reads as having no header.
        return message == null ? null : ReflectionUtility.invokeMethod(message, "getHeader", new Class[]{String.class}, new Object[]{key});
    }
}

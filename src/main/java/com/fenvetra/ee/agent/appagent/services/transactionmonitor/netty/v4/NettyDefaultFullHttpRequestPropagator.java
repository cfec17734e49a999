package com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.AReflectiveHeaderPropagator;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

/**
 * Lets OpenTelemetry read and write the headers of a Netty 4 HttpRequest (headers().get and headers().set) by reflection.
 */
public class NettyDefaultFullHttpRequestPropagator extends AReflectiveHeaderPropagator {
    /**
     * The base class is given this logger.
     */
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.OpenTelemetry.NettyDefaultFullHttpRequestPropagator");

    public NettyDefaultFullHttpRequestPropagator(Object request) {
        super(logger, request);
    }

    @Override
    protected void setHeader(Object carrier, String key, String value) throws ReflectionException {
        // headers() is looked up on the carrier at run time. If it returns null, the header is
        // skipped without an error.
        Object headers = ReflectionUtility.invokeMethod(carrier, "headers");
        if (headers != null) {
            // set replaces any earlier value under the same name, so writing a header twice leaves
            // one value.
            ReflectionUtility.invokeMethod(headers, "set", new Class[]{String.class, Object.class}, new Object[]{key, value});
        }
    }

    @Override
    protected Object getHeader(Object carrier, String key) throws ReflectionException {
        Object headers = ReflectionUtility.invokeMethod(carrier, "headers");
        // The result is null when the carrier has no headers or the name is absent.
        return headers == null ? null : ReflectionUtility.invokeMethod(headers, "get", new Class[]{String.class}, new Object[]{key});
    }
}

package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.webflux.reactor.netty;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.AReflectiveHeaderPropagator;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

/**
 * Lets OpenTelemetry read the headers of a Reactor Netty HttpServerRequest (requestHeaders().get) by reflection; incoming requests are only read.
 */
public class ReactorNettyHttpServerOperationPropagator extends AReflectiveHeaderPropagator {
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.OpenTelemetry.ReactorNettyHttpServerOperationPropagator");

    public ReactorNettyHttpServerOperationPropagator(Object request) {
        // The request is the carrier whose headers are read.
        super(logger, request);
    }

    @Override
    protected void setHeader(Object carrier, String key, String value) throws ReflectionException {
        // An incoming request is only read.
        logger.trace("Not setting header " + key + " on an incoming request");
    }

    @Override
    protected Object getHeader(Object carrier, String key) throws ReflectionException {
        // A null requestHeaders gives null. Unlike ReactorNettyReflectorUtils.getHeader, a
        // reflection failure here is thrown, and the raw value is returned without toString.
        Object headers = ReflectionUtility.invokeMethod(carrier, "requestHeaders");
        return headers == null ? null : ReflectionUtility.invokeMethod(headers, "get", new Class[]{String.class}, new Object[]{key});
    }
}

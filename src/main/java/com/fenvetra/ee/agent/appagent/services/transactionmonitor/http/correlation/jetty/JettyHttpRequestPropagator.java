package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.jetty;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.AReflectiveHeaderPropagator;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

/**
 * Lets OpenTelemetry write headers to, and read them from, a Jetty 9+ client Request by reflection (header(String, String) and getHeaders().get(String)).
 */
public class JettyHttpRequestPropagator extends AReflectiveHeaderPropagator {
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.OpenTelemetry.JettyHttpRequestPropagator");

    public JettyHttpRequestPropagator(Object request) {
        super(logger, request);
    }

    @Override
    protected void setHeader(Object carrier, String key, String value) throws ReflectionException {
        // The explicit parameter types select the two-String overload of header.
        ReflectionUtility.invokeMethod(carrier, "header", new Class[]{String.class, String.class}, new Object[]{key, value});
    }

    @Override
    protected Object getHeader(Object carrier, String key) throws ReflectionException {
        Object headers = ReflectionUtility.invokeMethod(carrier, "getHeaders");
        // A null headers object gives null rather than a failed call. Whatever get returns is
        // passed on as is.
        return headers == null ? null : ReflectionUtility.invokeMethod(headers, "get", new Class[]{String.class}, new Object[]{key});
    }
}

package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.webflux.reactor.netty;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CorrelationHeaders;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

import java.net.InetSocketAddress;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Reads the Reactor Netty server operations (HttpServerOperations, which is both the request and
 * the response of an exchange) by reflection: URI, headers, host and port.
 */
@Singleton
public class ReactorNettyReflectorUtils {

    @Inject
    public ReactorNettyReflectorUtils() {
    }

    public String getHeader(IADLogger logger, Object request, String name) {
        // With no headers object, every header reads as null.
        Object headers = ReflectionUtility.getSimpleGetterChainWithoutExceptionAndLogsRecursive(request, "requestHeaders");
        if (headers == null) {
            return null;
        }
        try {
            // A failed read is logged at debug and returns null, so callers cannot tell it from a
            // missing header.
            Object value = ReflectionUtility.invokeMethod(headers, "get", new Class[]{String.class}, new Object[]{name});
            return value == null ? null : value.toString();
        } catch (Exception e) {
            logger.debug("Could not read header " + name, e);
            return null;
        }
    }

    public CorrelationHeaders getCorrelationHeaders(IADLogger logger, Object request) {
        // A null request gives a null baggage array. Otherwise the array always has one element,
        // which is null when there is no baggage header: new String[]{null}.
        return CorrelationHeaders.create(getHeader(logger, request, "singularityheader"),
                request == null ? null : new String[]{getHeader(logger, request, "baggage")});
    }

    public String getTraceparentHeader(IADLogger logger, Object request) {
        return getHeader(logger, request, "traceparent");
    }

    public String getTracestateHeader(IADLogger logger, Object request) {
        return getHeader(logger, request, "tracestate");
    }

    /**
     * The request URI with its query, as the server operations give it.
     */
    public String getURI(IADLogger logger, Object request) {
        Object uri = ReflectionUtility.getSimpleGetterChainWithoutExceptionAndLogsRecursive(request, "uri");
        return uri == null ? null : uri.toString();
    }

    public String getMethod(IADLogger logger, Object request) {
        // Two getters, method() and then name(), give e.g. "GET"; null if either step gives null.
        Object method = ReflectionUtility.getSimpleGetterChainWithoutExceptionAndLogsRecursive(request, "method.name");
        return method == null ? null : method.toString();
    }

    public String getHost(IADLogger logger, Object request) {
        Object address = ReflectionUtility.getSimpleGetterChainWithoutExceptionAndLogsRecursive(request, "hostAddress");
        // getHostString returns the literal or name without a reverse lookup. Otherwise the Host
        // header is used, which can carry a port, as in name:8080.
        if (address instanceof InetSocketAddress) {
            return ((InetSocketAddress) address).getHostString();
        }
        return getHeader(logger, request, "Host");
    }

    public int getPort(IADLogger logger, Object request) {
        Object address = ReflectionUtility.getSimpleGetterChainWithoutExceptionAndLogsRecursive(request, "hostAddress");
        // Unlike getHost, there is no fallback to the Host header here: a non-socket address gives
        // -1.
        return address instanceof InetSocketAddress ? ((InetSocketAddress) address).getPort() : -1;
    }

    public String getRemoteAddress(IADLogger logger, Object request) {
        Object address = ReflectionUtility.getSimpleGetterChainWithoutExceptionAndLogsRecursive(request, "remoteAddress");
        // Null for any remote address that is not an InetSocketAddress.
        return address instanceof InetSocketAddress ? ((InetSocketAddress) address).getHostString() : null;
    }

    /**
     * The server operations are the response of the exchange as well.
     */
    public Object getResponse(IADLogger logger, Object operations) {
        // The same object is returned, because the server operations also serve as the response.
        return operations;
    }
}

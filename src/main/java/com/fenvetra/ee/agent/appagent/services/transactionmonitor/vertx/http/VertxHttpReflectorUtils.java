package com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.http;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.HTTPHost;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.HttpHostUtil;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Reads and decorates Vert.x HTTP client requests by reflection: the request an intercepted
 * client object holds, its target (host, port, SSL, URI) and its headers.
 */
@Singleton
public class VertxHttpReflectorUtils {

    @Inject
    public VertxHttpReflectorUtils() {
    }

    /**
     * The HttpClientRequest of the intercepted object: the object itself when it is a request,
     * else its "request" field.
     */
    public Object getRequestObject(IADLogger logger, Object invokedObject, String className) {
        if (invokedObject == null) {
            return null;
        }
        // This is a substring match, so any class whose name contains HttpClientRequest is taken
        // as the request itself, and no field is read.
        if (className != null && className.contains("HttpClientRequest")) {
            return invokedObject;
        }
        // Otherwise the request is read from the object's "request" member. A missing member gives
        // null, and the caller must then handle null.
        Object request = ReflectionUtility.getSimpleGetterChainWithoutExceptionAndLogsRecursive(invokedObject, "request");
        if (request == null) {
            logger.debug("No request on " + invokedObject.getClass().getName());
        }
        return request;
    }

    /**
     * Host, port and path of the request (getHost, getPort, isSSL or ssl, path or uri).
     */
    public HTTPHost getHTTPHost(IADLogger logger, Object request) {
        if (request == null) {
            return null;
        }
        Object host = ReflectionUtility.getSimpleGetterChainWithoutExceptionAndLogsRecursive(request, "getHost");
        Object port = ReflectionUtility.getSimpleGetterChainWithoutExceptionAndLogsRecursive(request, "getPort");
        Object ssl = ReflectionUtility.getSimpleGetterChainWithoutExceptionAndLogsRecursive(request, "isSSL");
        // isSSL is tried first. ssl is read only when isSSL yields nothing.
        if (ssl == null) {
            ssl = ReflectionUtility.getSimpleGetterChainWithoutExceptionAndLogsRecursive(request, "ssl");
        }
        Object path = ReflectionUtility.getSimpleGetterChainWithoutExceptionAndLogsRecursive(request, "path");
        Object query = ReflectionUtility.getSimpleGetterChainWithoutExceptionAndLogsRecursive(request, "query");
        // All lookups have run by now, but without a host no HTTPHost is built, whatever else was
        // found.
        if (host == null) {
            logger.debug("Vert.x request has no host");
            return null;
        }
        // Only Boolean.TRUE selects https. A null or non-boolean ssl value means http.
        String scheme = Boolean.TRUE.equals(ssl) ? "https" : "http";
        // A missing or non-numeric port falls back to the scheme's default. For example, no port
        // with ssl true gives HttpHostUtil.defaultPort("https").
        int portNumber = port instanceof Number ? ((Number) port).intValue() : HttpHostUtil.defaultPort(scheme);
        return new HTTPHost(scheme, host.toString(), portNumber, path == null ? null : path.toString(), query == null ? null : query.toString());
    }

    /**
     * HttpClientRequest.putHeader(String, String).
     */
    public void addHeader(IADLogger logger, Object request, String headerName, String headerValue) {
        if (request == null) {
            return;
        }
        try {
            ReflectionUtility.invokeMethod(request, "putHeader", new Class[]{String.class, String.class}, new Object[]{headerName, headerValue});
        } catch (ReflectionException e) {
            // Failures whose exception is marked cached are not logged. Either way the header is
            // skipped and nothing is thrown to the caller.
            if (!e.isCached()) {
                logger.debug("Could not add header " + headerName + " to Vert.x request", e);
            }
        }
    }
}

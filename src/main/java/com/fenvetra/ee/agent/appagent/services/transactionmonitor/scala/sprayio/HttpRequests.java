package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.sprayio;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.HTTPHost;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.HttpHostUtil;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.util.ImmutableLists;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

import java.net.URI;

/**
 * Reads and decorates spray HTTP requests (spray.http.HttpRequest) by reflection.
 */
public class HttpRequests {

    static final String HTTP_REQUEST_CLASS = "spray.http.HttpRequest";
    static final String RAW_HEADER_CLASS = "spray.http.HttpHeaders$RawHeader";

    private HttpRequests() {
    }

    /**
     * The first argument that is a spray HttpRequest.
     */
    public static Object getHttpRequestForExit(IADLogger logger, Object[] paramValues) {
        if (paramValues != null) {
            for (Object param : paramValues) {
                // The runtime class must be exactly spray.http.HttpRequest, compared by name. A
                // subclass does not match, and no spray class is needed on the agent's class path.
                if (param != null && HTTP_REQUEST_CLASS.equals(param.getClass().getName())) {
                    return param;
                }
            }
        }
        // Reached both for null arguments and when no argument matches; the caller gets null.
        logger.debug("No spray HttpRequest among the arguments");
        return null;
    }

    /**
     * The target from the request's absolute URI, else from the connector's host and port.
     */
    public static HTTPHost createHTTPHost(IADLogger logger, Object invokedObject, Object httpRequest) {
        Object uri = ReflectionUtility.getSimpleGetterChainWithoutExceptionAndLogsRecursive(httpRequest, "uri");
        if (uri != null) {
            try {
                URI parsed = new URI(uri.toString());
                // An absolute URI gives the target directly. A relative one like "/items?id=3" has
                // no host, so host and port come from the connector (invokedObject).
                if (parsed.getHost() != null) {
                    return HttpHostUtil.httpHostConstructor(parsed);
                }
                Object host = ReflectionUtility.getSimpleGetterChainWithoutExceptionAndLogsRecursive(invokedObject, "host");
                Object port = ReflectionUtility.getSimpleGetterChainWithoutExceptionAndLogsRecursive(invokedObject, "port");
                if (host != null) {
                    // The scheme is always "http" here. A port that is missing or not a Number
                    // becomes 80.
                    return new HTTPHost("http", host.toString(), port instanceof Number ? ((Number) port).intValue() : 80,
                            parsed.getPath(), parsed.getQuery());
                }
            } catch (Exception e) {
                // A URI that does not parse gives null, as a missing host does.
                logger.debug("Could not parse spray request URI " + uri, e);
            }
        }
        return null;
    }

    /**
     * Appends a raw header to the request's header list.
     */
    public static void decorateHeader(IADLogger logger, Object httpRequest, String headerName, String headerValue) {
        try {
            Object headers = ReflectionUtility.getField(httpRequest, "headers", true);
            // The class is loaded from the request's own class loader, without initializing it, so
            // it is spray's class as the application sees it.
            Class<?> rawHeaderClass = Class.forName(RAW_HEADER_CLASS, false, httpRequest.getClass().getClassLoader());
            Object header = rawHeaderClass.getConstructor(String.class, String.class).newInstance(headerName, headerValue);
            // The request's header list is changed in place. An empty header list is left as is,
            // and then the header is silently not added, because the result of append is ignored.
            ImmutableLists.append(logger, headers, header);
        } catch (Exception e) {
            logger.debug("Could not add header " + headerName + " to spray request", e);
        }
    }
}

package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.jetty;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.HTTPHost;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.HttpHostUtil;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Reads and decorates Jetty HTTP client objects by reflection: the HttpExchange of Jetty 8, the
 * Request of Jetty 9 and later, and the Result handed to Jetty 12's completion listeners.
 */
@Singleton
public class JettyReflector {

    /**
     * This array is shared by every call and must never be modified.
     */
    private static final Class<?>[] STRING_STRING = new Class<?>[] { String.class, String.class };

    @Inject
    public JettyReflector() {
    }

    /**
     * Host of a Jetty 8 exchange (first argument of HttpClient.send): scheme, the address's host
     * and port, and the request URI with its query.
     */
    public HTTPHost createHTTPHostforV8(IADLogger logger, Object[] paramValues) {
        // A null or empty argument array, or a null exchange, gives no host.
        if (paramValues == null || paramValues.length == 0 || paramValues[0] == null) {
            logger.debug("No Jetty 8 exchange to read the host from");
            return null;
        }
        Object exchange = paramValues[0];
        try {
            Object scheme = ReflectionUtility.invokeSimpleGetter(exchange, "getScheme");
            Object address = ReflectionUtility.invokeSimpleGetter(exchange, "getAddress");
            // Without an address, neither host nor port can be known, so no host is built.
            if (address == null) {
                return null;
            }
            String host = (String) ReflectionUtility.invokeSimpleGetter(address, "getHost");
            // A null port fails here with a NullPointerException. That is caught below and gives
            // null.
            int port = ((Number) ReflectionUtility.invokeSimpleGetter(address, "getPort")).intValue();
            String requestUri = (String) ReflectionUtility.invokeSimpleGetter(exchange, "getRequestURI");
            String path = requestUri;
            String query = null;
            if (requestUri != null) {
                // Only the first '?' splits. For example, "/a/b?x=1" gives path "/a/b" and query
                // "x=1", and "/a?" gives an empty query. A URI with no '?' is all path, with a
                // null query.
                int q = requestUri.indexOf('?');
                if (q >= 0) {
                    path = requestUri.substring(0, q);
                    query = requestUri.substring(q + 1);
                }
            }
            // A missing scheme is reported as "http".
            String protocol = scheme == null ? "http" : scheme.toString();
            return new HTTPHost(protocol, host, port, path, query);
        } catch (ReflectionException e) {
            // Only a ReflectionException that is not cached is logged. Either failure ends in
            // null.
            if (!e.isCached()) {
                logger.debug("Error reading Jetty 8 exchange", e);
            }
        } catch (RuntimeException e) {
            logger.debug("Error reading Jetty 8 exchange", e);
        }
        return null;
    }

    /**
     * Host of a Jetty 9+ client Request: scheme, host, port, path and query; a missing port
     * takes the scheme's default.
     */
    public HTTPHost createHTTPHostforV9Plus(IADLogger logger, Object request) {
        if (request == null) {
            logger.debug("No Jetty request to read the host from");
            return null;
        }
        try {
            String scheme = (String) ReflectionUtility.invokeSimpleGetter(request, "getScheme");
            String host = (String) ReflectionUtility.invokeSimpleGetter(request, "getHost");
            Object portValue = ReflectionUtility.invokeSimpleGetter(request, "getPort");
            // A port that is missing, not a Number, or 0 or below is replaced by the scheme's
            // default; for example, -1 with "https" becomes that scheme's default.
            int port = portValue instanceof Number ? ((Number) portValue).intValue() : -1;
            if (port <= 0) {
                port = HttpHostUtil.defaultPort(scheme);
            }
            String path = (String) ReflectionUtility.invokeSimpleGetter(request, "getPath");
            String query = (String) ReflectionUtility.invokeSimpleGetter(request, "getQuery");
            return new HTTPHost(scheme, host, port, path, query);
        } catch (ReflectionException e) {
            if (!e.isCached()) {
                logger.debug("Error reading Jetty request", e);
            }
        } catch (RuntimeException e) {
            logger.debug("Error reading Jetty request", e);
        }
        return null;
    }

    /**
     * Sets a request header on a Jetty 8 exchange.
     */
    public void addHeaderForV8(IADLogger logger, Object exchange, String name, String value) {
        invokeStringString(logger, exchange, "setRequestHeader", name, value);
    }

    /**
     * Adds a header to a Jetty 9+ client Request.
     */
    public void addHeaderForV9Plus(IADLogger logger, Object request, String name, String value) {
        invokeStringString(logger, request, "header", name, value);
    }

    /**
     * The client Request of a Jetty 12 object: a Result or Response gives its request, a Request
     * is itself.
     */
    public Object getRequestForV12(IADLogger logger, Object object) {
        // A null object gives null, not a request.
        if (object == null) {
            return null;
        }
        try {
            Object request = ReflectionUtility.invokeSimpleGetter(object, "getRequest");
            // A null result from getRequest also falls back to the object itself.
            return request != null ? request : object;
        } catch (ReflectionException e) {
            // No getRequest: the object is the request itself.
            return object;
        } catch (RuntimeException e) {
            // Any other failure also falls back to the object itself, so callers always get a
            // non-null result for a non-null argument.
            logger.debug("Error reading Jetty 12 request", e);
            return object;
        }
    }

    public Object getRequestFailureForV12(IADLogger logger, Object result) {
        return getterOrNull(logger, result, "getRequestFailure");
    }

    public Object getResponseFailureForV12(IADLogger logger, Object result) {
        return getterOrNull(logger, result, "getResponseFailure");
    }

    /**
     * A null target, or any failure, gives null. A failure is logged and never thrown.
     */
    private static Object getterOrNull(IADLogger logger, Object target, String getter) {
        if (target == null) {
            return null;
        }
        try {
            return ReflectionUtility.invokeSimpleGetter(target, getter);
        } catch (ReflectionException e) {
            if (!e.isCached()) {
                logger.debug("Error calling " + getter + " on " + target.getClass().getName(), e);
            }
        } catch (RuntimeException e) {
            logger.debug("Error calling " + getter, e);
        }
        return null;
    }

    /**
     * Failures are logged and swallowed, so the intercepted call goes on without the header.
     */
    private static void invokeStringString(IADLogger logger, Object target, String method, String name, String value) {
        if (target == null) {
            logger.debug("No Jetty request to add header " + name + " to");
            return;
        }
        try {
            // Both Jetty 8 setRequestHeader and Jetty 9+ header are two-String methods, so one
            // parameter-type array serves both.
            ReflectionUtility.invokeMethod(target, method, STRING_STRING, new Object[] { name, value });
        } catch (ReflectionException e) {
            if (!e.isCached()) {
                logger.debug("Error adding header " + name + " to Jetty request", e);
            }
        } catch (RuntimeException e) {
            logger.debug("Error adding header " + name + " to Jetty request", e);
        }
    }
}

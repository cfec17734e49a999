/*
 * Static helpers that build an HTTPHost from Apache HTTP client objects by reflection. One helper
 * takes an older-style target host plus request; the other takes a single version 5 request. Both
 * read host, scheme and port, and fill in a default port for http or https when none is set. They
 * then read the path and query from the request's URI, returning null when that URI is missing.
 * Reflection failures propagate to the caller as ReflectionException.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation;

import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.util.string.StringOperations;

public abstract class ApacheAsyncHTTPHostUtil {


    /**
     * Only the version 5 helper logs, and only when the URI is missing.
     */
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.ws.http.ApacheAsyncHTTPHostUtil");
    /**
     * Applied only when the scheme is exactly http or https and the port reads as -1 or 0.
     */
    private static final int DEFAULT_HTTP_PORT = 80;
    private static final int DEFAULT_HTTPS_PORT = 443;

    /**
     * Host, scheme and port come from the target host object, while path and query come from the
     * request's URI.
     */
    protected static HTTPHost generateApacheHttpHost(Object targetHost, Object request) throws ReflectionException {
        String host = (String)ReflectionUtility.invokeSimpleGetter(targetHost,
                "getHostName");

        String schemeName = (String)ReflectionUtility.invokeSimpleGetter(targetHost,
                "getSchemeName");
        int port = Integer.parseInt(String.valueOf(ReflectionUtility.invokeSimpleGetter(targetHost,
                "getPort")));

        // Example: scheme https with port -1 becomes 443, and http with port 0 becomes 80. Any
        // other scheme, or an empty or null scheme, keeps the port as read.
        if (!StringOperations.isEmpty(schemeName) && (port == -1 || port == 0)) {
            if (schemeName.equals("http")) {
                port = DEFAULT_HTTP_PORT;
            }
            else if (schemeName.equals("https")) {
                port = DEFAULT_HTTPS_PORT;
            }
        }

        Object uri = ReflectionUtility.invokeSimpleGetter(request,
                "getURI");
        // Without a URI no host is built, even though host, scheme and port were already read.
        if (uri == null) {
            return null;
        }
        String path = (String)ReflectionUtility.invokeSimpleGetter(uri,
                "getPath");

        String query = (String)ReflectionUtility.invokeSimpleGetter(uri,
                "getQuery");

        return new HTTPHost(schemeName, host, port, path, query);
    }

    /**
     * Host and port come through the request's getAuthority() chain, and the scheme from the
     * request itself, so no separate target object is needed.
     */
    public static HTTPHost generateApache5HttpHost(Object request) throws ReflectionException {
        String host = (String) ReflectionUtility.invokeSimpleGetterRecursiveWithString(request,
                "getAuthority().getHostName()");
        String schemeName = (String) ReflectionUtility.invokeSimpleGetter(request,
                "getScheme");
        int port = Integer.parseInt(String.valueOf(ReflectionUtility.invokeSimpleGetterRecursiveWithString(request,
                "getAuthority().getPort()")));

        if (!StringOperations.isEmpty(schemeName) && (port == -1 || port == 0)) {
            if (schemeName.equals("http")) {
                port = DEFAULT_HTTP_PORT;
            } else if (schemeName.equals("https")) {
                port = DEFAULT_HTTPS_PORT;
            }
        }

        // This API spells the getter getUri, unlike getURI in the older helper.
        Object uri = ReflectionUtility.invokeSimpleGetter(request,
                "getUri");
        if (uri == null) {
            logger.warn("Found null URL for request while creating HTTPHost");
            return null;
        }

        String path = (String) ReflectionUtility.invokeSimpleGetter(uri,
                "getPath");

        String query = (String) ReflectionUtility.invokeSimpleGetter(uri,
                "getQuery");

        // Path and query are passed on as read, and may be null if the URI lacks them.
        return new HTTPHost(schemeName, host, port, path, query);
    }
}

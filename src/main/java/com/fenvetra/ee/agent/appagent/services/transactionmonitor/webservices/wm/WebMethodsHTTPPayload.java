/*
 * Exposes one WebMethods HTTP request as a request payload, reading most values reflectively from
 * a WebMethods HTTP state object. The URI is read once, when the payload is initialized. Headers,
 * the HTTP method, and host and port are computed on first use and cached in fields until reset
 * clears them. Cookies and the query string come instead from the request reflector applied to the
 * request object. getUrl and getUri return the same value.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.wm;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.AHttpRequestPayload;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.RequestCookie;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.RequestReflector;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.util.string.StringOperations;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 *
 * Extract Request specific payload for a servlet.
 *
 */
public class WebMethodsHTTPPayload extends AHttpRequestPayload {

    private static final IADLogger logger =  ADLoggerFactory.getLogger("com.fenvetra.tm.WebMethodsHttpPayload");

    private static final String DEFAULT_HOST = "unknown_server";
    private static final int DEFAULT_PORT = -1;
    /**
     * Steps walked reflectively from the state object to reach the request's HTTP method.
     */
    private static final String[] HTTP_METHOD_GETTER_CHAIN =
            new String[] {"gProp", "get(transport)", "get(http)", "get(method)"};

    /**
     * This field is read by the lazy getters. Only the paramValues overload of initPayload assigns
     * it.
     */
    private Object httpState;
    private String host;
    private Integer port;

    private Map<String, String> headers;
    private String uri;
    private String method;

    /**
     * The first argument is used as the state object, so paramValues must have at least one
     * element.
     */
    public void initPayload(Object[] paramValues, Object invokedObject, String className,
                            WebMethodsHttpRequestReflector requestReflector, WebMethodsHttpResponseReflector responseReflector,
                            Object requestObject) {
        this.httpState = paramValues[0];
        initPayload(this.httpState, invokedObject, className, requestReflector, responseReflector, requestObject);
    }

    public void initPayload(Object httpState, Object invokedObject, String className,
                            WebMethodsHttpRequestReflector requestReflector, WebMethodsHttpResponseReflector responseReflector,
                            Object requestObject) {
        // The base class is initialized first. If reading the URI fails, it stays null and the
        // failure is logged only at debug level.
        super.init(requestObject, invokedObject, className, requestReflector, responseReflector);
        try {
            this.uri = (String) ReflectionUtility.invokeSimpleGetter(httpState, "getHttpRequestUrl");
        } catch (ReflectionException e) {
            if(logger.isDebugEnabled()) {
                logger.debug("Could not get URI", e);
            }
        }
    }

    @Override
    public void reset() {
        this.httpState = null;
        this.host = null;
        this.headers = null;
        this.port = null;
        this.uri = null;
        this.method = null;
        super.reset();
    }


    /**
     * Will return an empty map in case of an exception
     * to ensure not null returned.
     */
    private Map<String, String> getHeaders() {
        // The result is cached, and so is the empty map used after a failure. A failed read is
        // therefore not retried until reset.
        if (headers == null) {
            try {
                headers = WebMethodsUtils.getMapFromServlet(httpState, logger);
            } catch (ReflectionException e) {
                if (! e.isCached()){
                    logger.error("Reflection Error trying to retrieve WebMethods HTTP Header", e);
                }
            }
        }
        if (headers == null) {
            headers = Collections.emptyMap();
        }
        return headers;
    }

    @Override
    public String getSimpleClassName() {
        // An empty string is returned when there is no invoked object.
        if (invokedObject != null) {
            return RequestReflector.getInstance().getSimpleClassName(invokedObject);
        }
        return "";
    }

    @Override
    public String getClassName() {
        if (invokedObject != null) {
            return RequestReflector.getInstance().getClassName(invokedObject);
        }
        return "";
    }

    @Override
    public String getHttpMethod() {
        // Only a non-null result is cached. A null method is looked up again on every call.
        if (method == null) {
            method = (String) ReflectionUtility.invokeSimpleGetterRecursiveWithStringParam(httpState, HTTP_METHOD_GETTER_CHAIN);
        }
        return method;
    }

    @Override
    public String getUri() {
        return uri;
    }

    @Override
    public String getUrl() {
        // The URL is the same stored URI that getUri returns.
        return uri;
    }

    private void getHostAndPort() {
        if (host == null) {
            try {
                String hostAndPort = (String) ReflectionUtility.invokeSimpleGetter(httpState, "getHostAndPortInfo");
                if(logger.isDebugEnabled()) {
                    logger.debug("Extracted host and port info: "+hostAndPort);
                }
                // Host and Port is getting in the format "http://hostName:port", parsing hostname and port based on that info
                String[] hostPortArray = hostAndPort.split("://");
                if(hostPortArray.length > 1) {
                     hostAndPort = hostPortArray[1];
                }
                hostPortArray = hostAndPort.split(":");
                // split leaves no elements only when the string consists of colons alone. In that
                // case the default host is used.
                if (hostPortArray.length > 0) {
                        host = hostPortArray[0];
                } else {
                    host = DEFAULT_HOST;
                }
                if (hostPortArray.length >= 2) {
                    port = StringOperations.safeParseInteger(hostPortArray[1], DEFAULT_PORT);
                } else {
                    port = DEFAULT_PORT;
                }
            } catch (ReflectionException e) {
                host = DEFAULT_HOST;
                port = DEFAULT_PORT;
                if(logger.isDebugEnabled()) {
                    logger.debug("Could not get Host and Port", e);
                }
            }
        }
    }

    @Override
    public String getHost() {
        if (host == null) {
            getHostAndPort();
        }
        return host;
    }

    @Override
    public int getPort() {
        if (port == null) {
            getHostAndPort();
        }
        return port;
    }

    @Override
    public String getHeader(String name) {
        return getHeaders().get(name);
    }

    @Override
    public List<String> getHeaderNames() {
        // A new list is returned, so changing it does not alter the cached header map.
        return new ArrayList<>(getHeaders().keySet());
    }

    @Override
    public List<RequestCookie> getCookies() {
        // A null result from the reflector is turned into an empty list.
        List<RequestCookie> cookies = requestReflector.getCookies(requestObject);
        if(cookies == null) {
            return Collections.emptyList();
        }
        return cookies;
    }

    @Override
    public String getCookieValue(String name) {
        for(RequestCookie reqCookie : getCookies()) {
            // Names are compared after trimming both sides, and the first match wins.
            if(StringOperations.eqOrNull(reqCookie.getName().trim(), name.trim())) {
                return reqCookie.getValue();
            }
        }
        logger.debugParams("Returning null as cookie name '{}' is not present", name);
        return null;
    }

    /**
     * Session objects are looked up among the request headers.
     */
    @Override
    public String getSessionObject(String name) {
        // Returns the header value associated with this name
        return getHeader(name);
    }

    @Override
    public String getQueryString() {
        String uriWithQueryParams = requestReflector.getURI(requestObject);
        int queryIndex;
        // Example: "/svc?a=1&b=2" yields "a=1&b=2", and a trailing "?" yields an empty string. An
        // empty URI or one without "?" gives null.
        if(StringOperations.isNotEmpty(uriWithQueryParams) && (queryIndex = uriWithQueryParams.indexOf('?')) != -1) {
            return uriWithQueryParams.substring(queryIndex + 1);
        } else {
            logger.debug("Returning null as either uri is null or query string does not exist in the uri.");
        }
        return null;
    }

    @Override
    public String[] getParameterValues(String name) {
        // Parameters come only from the query string parsed by the base class, and form bodies are
        // not read.
        return getParameterValuesFromQueryString(name);
    }

}

/*
 * Reads HTTP request data from Jetty 12 request objects purely through reflection. Simple getters
 * such as getMethod, isSecure, getHeaders and getHttpURI are called directly on the request.
 * Address, port, parameter and cookie lookups go through requestInterfaceFrom, which finds the
 * org.eclipse.jetty.server.Request interface and invokes a method declared there with the request
 * as its argument. getURL combines getScheme, getHost, getPort and getURI, while getContentLength,
 * getHeaders, getAttribute and both session lookups reuse getHeader. Failures become null, empty
 * or -1 results, and a reflection error is logged only when it is not marked as cached.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.jetty;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.IHttpRequestReflector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.RequestCookie;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.util.collections.CollectionHelper;
import com.fenvetra.ee.util.string.StringOperations;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class JettyV12HttpRequestReflector implements IHttpRequestReflector {
    /**
     * Reported as the servlet name for every request, whatever the invoked object.
     */
    private static final String SERVLET_NAME = "Jetty";

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.jetty.JettyV12HttpRequestReflector");

    /**
     * Holds only static state, so one injected singleton can serve all callers.
     */
    @Inject
    public JettyV12HttpRequestReflector(){

    }

    @Override
    public String getClassName(Object invokedObject) {
        return invokedObject.getClass().getName();
    }

    @Override
    public String getSimpleClassName(Object invokedObject) {
        return invokedObject.getClass().getSimpleName();
    }

    @Override
    public String getServletName(Object invokedObject) {
        return SERVLET_NAME;
    }

    @Override
    public String getHost(Object request) {
        // The host is the local address taken from getLocalAddr, not the value of the Host header.
        return getLocalAddr(request);
    }

    @Override
    public int getPort(Object request) {
        return getLocalPort(request);
    }

    @Override
    public int getContentLength(Object request) {
        // Returns -1 when the header is present but not an integer, for example
        // "12a".
        String contentLength = getHeader(request,"Content-Length");
        // A missing or empty header yields 0; a header of "512" parses to 512.
        if (StringOperations.isEmpty(contentLength)) {
            return 0;
        }
        try {
            return Integer.parseInt(contentLength);
        }
        catch (NumberFormatException e) {
            return -1;
        }
    }

    @Override
    public String getURI(Object request) {
        if (request == null) {
            logger.debug("Request is null so cannot get URI string");
            return null;
        }
        try {
            // The getter chain getHttpURI then getPath yields the path text, which String.valueOf
            // turns into a string.
            String uri =String.valueOf(
                    ReflectionUtility.invokeSimpleGetterRecursive(request, "getHttpURI", "getPath"));
            // find first index of query
            int i;
            // Everything from the first '?' onward is cut off, so "/shop/cart?id=7" becomes
            // "/shop/cart".
            if (uri != null && (i = uri.indexOf("?")) != -1) {
                uri = uri.substring(0, i);
            }
            return uri;
        }
        catch (ReflectionException e) {
            if (!e.isCached()) {
                logger.error("Failed to invoke reflection to get URI", e);
            }
            return null;
        }
    }

    @Override
    public String getURL(Object request) {
        if (request == null) {
            logger.debug("Cannot get URL as request is null");
            return null;
        }
        String host = getHost(request);
        int port = getPort(request);
        String uri = getURI(request);
        String scheme = getScheme(request);
        return scheme + "://" + host + (port != 80 ? ":" + port : "") + uri;
    }

    @Override
    public String getScheme(Object request) {
        if (request == null) {
            logger.debug("Request is null, failed to get scheme");
            return "";
        }
        try {
            // The Boolean from isSecure is unboxed, and its value alone picks between "https" and
            // "http".
            boolean secure = (Boolean) ReflectionUtility.invokeSimpleGetter(request, "isSecure");
            return secure ? "https" : "http";
        }
        catch (ReflectionException e) {
            if (!e.isCached()) {
                logger.error("Failed to get scheme due to reflection error", e);
            }
            return "";
        }
    }

    /**
     * Session id, user principal and remote user are not read for Jetty 12, and each of these
     * always returns null.
     */
    @Override
    public String getSessionID(Object request) {
        return null;
    }

    @Override
    public String getUserPrincipal(Object request) {
        return null;
    }

    @Override
    public String getHTTPMethod(Object request) {
        try {
            // There is no explicit null check on the request here, unlike most lookups in this
            // class.
            return (String)ReflectionUtility.invokeSimpleGetter(request, "getMethod");
        }
        catch (ReflectionException e) {
            if (!e.isCached()) {
                logger.error("Failed to get http method", e);
            }
            return "";
        }
    }

    @Override
    public String getRemoteUser(Object request) {
        return null;
    }

    @Override
    public String getLocalAddr(Object request) {
        if (request == null) {
            logger.debug("Request is null, so cannot get local address");
            return null;
        }
        try {
            // The Request interface serves as both the declaring class and the single parameter
            // type. The call therefore matches a Request-typed method, with the request passed as
            // its argument.
            Class i = requestInterfaceFrom(request);
            return (String)ReflectionUtility.invokeMethodOnSpecifiedClass(i, request, "getLocalAddr",
                    new Class[] { i },
                    new Object[] { request });
        }
        catch (ReflectionException e) {
            if (!e.isCached()) {
                logger.error("Failed to get local address", e);
            }
            return null;
        }
    }

    @Override
    public int getLocalPort(Object request) {
        if (request == null) {
            logger.debug("Request is null, so cannot get local port");
            return -1;
        }
        try {
            Class i = requestInterfaceFrom(request);
            // The Integer result is unboxed; -1 signals a null request or a reflection failure.
            return (Integer)ReflectionUtility.invokeMethodOnSpecifiedClass(i, request, "getLocalPort",
                    new Class[] { i },
                    new Object[] { request });
        }
        catch (ReflectionException e) {
            if (!e.isCached()) {
                logger.error("Failed to get local port", e);
            }
            return -1;
        }
    }

    @Override
    public String getRemoteAddr(Object request) {
        if (request == null) {
            logger.debug("Request is null, so cannot get remote address");
            return null;
        }
        try {
            Class i = requestInterfaceFrom(request);
            return (String)ReflectionUtility.invokeMethodOnSpecifiedClass(i, request, "getRemoteAddr",
                    new Class[] { i },
                    new Object[] { request });
        }
        catch (ReflectionException e) {
            if (!e.isCached()) {
                logger.error("Failed to get remote address", e);
            }
            return null;
        }
    }

    @Override
    public int getRemotePort(Object request) {
        if (request == null) {
            logger.debug("Request is null, so cannot get remote port");
            return -1;
        }
        try {
            Class i = requestInterfaceFrom(request);
            return (Integer)ReflectionUtility.invokeMethodOnSpecifiedClass(i, request, "getRemotePort",
                    new Class[] { i },
                    new Object[] { request });
        }
        catch (ReflectionException e) {
            if (!e.isCached()) {
                logger.error("Failed to get remote port", e);
            }
            return -1;
        }
    }

    @Override
    public String getPathInfo(Object request) {
        // Path info and servlet path are always empty, and getContextPath returns the whole path
        // from getURI.
        return "";
    }

    @Override
    public String getContextPath(Object request) {
        return getURI(request);
    }

    @Override
    public String getQueryString(Object request) {
        if (request == null) {
            logger.debug("Request is null so cannot get query string");
            return "";
        }
        try {
            // A null request or a reflection failure gives "" here, while getURI returns null in
            // the same cases.
            return (String) ReflectionUtility.invokeSimpleGetterRecursive(request, "getHttpURI","getQuery");
        }
        catch (ReflectionException e) {
            if (!e.isCached()) {
                logger.error("Failed to invoke reflection to get QueryString", e);
            }
            return "";
        }
    }

    @Override
    public String getServletPath(Object request) {
        return "";
    }

    /**
     * Shared by the three parameter methods. It resolves the Request interface and calls its
     * getParameters method with the request. Reflection errors propagate to the caller's catch
     * block.
     */
    private Object getParameters(Object request) throws ReflectionException {
        Class i = requestInterfaceFrom(request);
        return ReflectionUtility.invokeMethodOnSpecifiedClass(i, request, "getParameters",
                new Class[] { i },
                new Object[] { request });
    }

    @Override
    public String[] getParameterValues(Object request, String name) {
        if (request == null) {
            logger.debug("Request is null, cannot get parameter values");
            return null;
        }
        try {
            Object fields = getParameters(request);
            // Looks up one parameter by name, and a missing name returns null before getValues is
            // tried. If the field's value list holds "1" and "2", the result is the array {"1",
            // "2"}.
            Object field = ReflectionUtility.invokeMethod(fields, "get",new Class[]{String.class},new Object[]{name});
            if(field==null)return null;
            List<String> list = (List<String>) ReflectionUtility.invokeSimpleGetter(field, "getValues");
            if (list == null) return null;
            return list.toArray(new String[list.size()]);

        }
        catch (ReflectionException e) {
            if (!e.isCached()) {
                logger.error("Failed to get parameters", e);
            }
            return null;
        }
    }

    @Override
    public Set<String> getParamNames(Object request) {
        if (request == null) {
            logger.debug("Request is null, cannot get parameter names");
            return null;
        }
        try {
            Object fields = getParameters(request);
            // The set returned by getNames is cast and handed back as is, with no copy made here.
            return (Set)ReflectionUtility.invokeSimpleGetter(fields, "getNames");

        }
        catch (ReflectionException e) {
            if (!e.isCached()) {
                logger.error("Failed to get parameter names", e);
            }
            return null;
        }
    }

    @Override
    public Map<String, String[]> getParamMap(Object request) {
        if (request == null) {
            logger.debug("Request is null, cannot get parameter map");
            return null;
        }
        try {
            Object fields = getParameters(request);
            // The result of toStringArrayMap on the parameters object is returned directly as the
            // map, through an unchecked cast.
            return (Map<String,String[]>)ReflectionUtility.invokeSimpleGetter(fields, "toStringArrayMap");
        }
        catch (ReflectionException e) {
            if (!e.isCached()) {
                logger.error("Failed to get parameter map", e);
            }
            return null;
        }
    }

    /**
     * Walks the class and each superclass, checking only their directly declared interfaces. It
     * returns the first interface named org.eclipse.jetty.server.Request, so one reached only
     * through another interface is not found. Matching by name works regardless of which class
     * loader defined the interface. Returns null with a warning when nothing matches.
     */
    private Class requestInterfaceFrom(Object request)
    {
        Class c = request.getClass();
        while (c != null) {
            Class[] is = c.getInterfaces();
            for (Class i : is) {
                if ("org.eclipse.jetty.server.Request".equals(i.getName())) return i;
            }
            c = c.getSuperclass();
        }
        logger.warn("Could not find Request interface for "+request.getClass().getName());
        return null;
    }


    @Override
    public List<RequestCookie> getCookies(Object request) {
        if (request == null) {
            logger.debug("Request is null, cannot get cookies");
            return CollectionHelper.emptySerializableList();
        }
        try {
            Class i = requestInterfaceFrom(request);
            List cookies =
                (List)ReflectionUtility.invokeMethodOnSpecifiedClass(i, request, "getCookies",
                    new Class[] { i },
                    new Object[] { request });

            // A null cookie list is treated as no cookies, giving the same empty serializable list
            // as the null-request and error paths.
            if (cookies == null) {
                if (logger.isTraceEnabled()) {
                    logger.trace("Cookies are null from " + request);
                }
                return CollectionHelper.emptySerializableList();
            }

            Iterator iterator = cookies.iterator();
            // Each Jetty cookie is copied into a RequestCookie with its name, value, path and
            // secure flag. The long max age is narrowed with intValue, so a value of 3600 stays
            // 3600.
            List<RequestCookie> cookieList = new ArrayList<RequestCookie>(cookies.size());
            while (iterator.hasNext()) {
                Object cookie = iterator.next();
                String name =  (String)ReflectionUtility.invokeSimpleGetter(cookie, "getName");
                String value =  (String)ReflectionUtility.invokeSimpleGetter(cookie, "getValue");
                String path =  (String)ReflectionUtility.invokeSimpleGetter(cookie, "getPath");
                Long maxAge = (Long)ReflectionUtility.invokeSimpleGetter(cookie, "getMaxAge");
                boolean secure = (Boolean)ReflectionUtility.invokeSimpleGetter(cookie, "isSecure");
                RequestCookie requestCookie= new RequestCookie(name, value);
                requestCookie.setMaxAge(maxAge.intValue());
                requestCookie.setPath(path);
                requestCookie.setSecure(secure);
                cookieList.add(requestCookie);
            }
            return cookieList;
        }
        catch (ReflectionException e) {
            if (!e.isCached()) {
                logger.error("Failed to get cookies", e);
            }
            return CollectionHelper.emptySerializableList();
        }
    }


    @Override
    public Enumeration<String> getHeaders(Object request, String headerName) {
        // Splits the single value returned by getHeader on commas, so a header "gzip, br" becomes
        // two entries.
        return Collections.enumeration(
                StringOperations.parseCommaSeparatedString(getHeader(request, headerName)));
    }

    @Override
    public String getHeader(Object request, String headerName) {
        if (request == null || headerName==null) {
            if (logger.isDebugEnabled()) {
                logger.debug("Cannot get header " + headerName + " from request " + request);
            }
            return null;
        }
        try {
            // getHeaders returns the request's header fields object, and getField is then called
            // with the name. A missing header yields null.
            Object httpFields = ReflectionUtility.invokeSimpleGetter(request,"getHeaders");
            if (httpFields == null) {
                logger.trace("Headers set is null, so cannot get header");
                return null;
            }
            Object field = ReflectionUtility.invokeMethod(httpFields,"getField",new Class[]{String.class},new Object[]{headerName});
            if(field==null)return null;
            return (String)ReflectionUtility.invokeSimpleGetter(field, "getValue");
        }
        catch (ReflectionException e) {
            if (!e.isCached()) {
                logger.error("Failed to get header for name "+headerName, e);
            }
            return null;
        }
    }

    @Override
    public List<String> getHeaderNames(Object request) {
        if (request == null) {
            logger.debug("Request is null, cannot get cookies");
            return CollectionHelper.emptySerializableList();
        }
        try {
            Object httpFields = ReflectionUtility.invokeSimpleGetter(request,"getHeaders");
            if (httpFields == null) {
                logger.trace("Headers set is null, so cannot get header names");
                // This branch returns null, whereas a null request or a reflection error returns
                // an empty list.
                return null;
            }
            Set nameSet = (Set)ReflectionUtility.invokeSimpleGetter(httpFields,"getFieldNamesCollection");
            // The name set is copied into a new ArrayList, so the caller gets its own list.
            return new ArrayList<String>(nameSet);
        }
        catch (ReflectionException e) {
            if (!e.isCached()) {
                logger.error("Failed to get header names", e);
            }
            return CollectionHelper.emptySerializableList();
        }
    }

    @Override
    public String getSessionObject(Object request, String nodeSessionID) {
        // Session objects are read from the request header named by the node session id, and both
        // session variants return the same header value.
        return getHeader(request, nodeSessionID);
    }

    @Override
    public String getSessionObjectIfString(Object request, String nodeSessionID) {
        return getHeader(request, nodeSessionID);
    }


    @Override
    public Enumeration<String> getAllSessionKeysAsEnum(Object request) {
        // Session keys and postback data are not available and always return null; setAttribute
        // below does nothing.
        return null;
    }

    @Override
    public Map<String, String> getPostBackData(Object request) {
        return null;
    }

    @Override
    public void setAttribute(Object requestObject, String key, Object value)
    {
    }

    @Override
    public String getAttribute(Object request, String attributeKey) {
        // Attributes are read as the request header with the same name.
        return getHeader(request, attributeKey);
    }
}

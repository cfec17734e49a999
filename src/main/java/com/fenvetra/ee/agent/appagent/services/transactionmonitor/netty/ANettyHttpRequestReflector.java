/*
 * Serves as the base for reading Netty HTTP requests through the IHttpRequestReflector contract.
 * Most lookups return fixed defaults: empty strings, -1 for ports, 0 for content length and empty
 * or null parameter data, so a field a Netty message lacks never throws. Subclasses supply header
 * reading, header names, cookies, trace-context headers and the logger. The remaining methods
 * build on those hooks: multi-value headers, session objects and attributes are all read from
 * request headers, and cookies come from fetchCookies.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.IHttpRequestReflector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.RequestCookie;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.string.StringOperations;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class ANettyHttpRequestReflector implements IHttpRequestReflector {

    /**
     * Returned by each string lookup that has no source in a Netty request, so callers get an
     * empty value rather than null.
     */
    private static final String EMPTY_STRING = "";

    public ANettyHttpRequestReflector() {
    }

    public String getClassName(Object invokedObject) {
        return invokedObject.getClass().getName();
    }

    public String getSimpleClassName(Object invokedObject) {
        return invokedObject.getClass().getSimpleName();
    }

    public String getServletName(Object invokedObject) {
        return EMPTY_STRING;
    }

    public String getHost(Object request) {
        return EMPTY_STRING;
    }

    /**
     * -1 marks the port as unknown, and the same value is used for the local and remote ports.
     */
    public int getPort(Object request) {
        return -1;
    }

    public int getContentLength(Object request) {
        return 0;
    }

    public String getURL(Object request) {
        return EMPTY_STRING;
    }

    public String getScheme(Object request) {
        return EMPTY_STRING;
    }

    public String getSessionID(Object request) {
        return EMPTY_STRING;
    }

    public String getUserPrincipal(Object request) {
       return EMPTY_STRING;
    }

    public String getRemoteUser(Object request) {
        return EMPTY_STRING;
    }

    public String getLocalAddr(Object request) {
        return EMPTY_STRING;
    }

    public int getLocalPort(Object request) {
        return -1;
    }

    public String getRemoteAddr(Object request) {
        return EMPTY_STRING;
    }

    public int getRemotePort(Object request) {
        return -1;
    }

    public String getPathInfo(Object request) {
        return EMPTY_STRING;
    }

    /**
     * Reports the full URI from getURI as the context path, so it equals getURI rather than being
     * a prefix of it.
     */
    public String getContextPath(Object request) {
        return getURI(request);
    }

    public String getQueryString(Object request) {
        return EMPTY_STRING;
    }

    public String getServletPath(Object request) {
        return EMPTY_STRING;
    }

    public String[] getParameterValues(Object request, String name) {
        return new String[0];
    }

    public Set<String> getParamNames(Object request) {
        return Collections.emptySet();
    }

    /**
     * Unlike getParamNames and getParameterValues, this returns null rather than an empty map, so
     * callers must check for null.
     */
    public Map<String, String[]> getParamMap(Object request) {
        return null;
    }

    /**
     * Copies the cookie values out of the subclass's name-keyed map into a new list; a null map
     * from fetchCookies gives an empty list.
     */
    public List<RequestCookie> getCookies(Object request) {
        Map<String, RequestCookie> cookies = fetchCookies(getLogger(), request);
        if (cookies != null) {
            return new ArrayList<RequestCookie>(cookies.values());
        } else {
            return Collections.emptyList();
        }
    }

    /**
     * Splits the single value from getHeader at commas, so a header sent as one comma-joined line
     * comes back as separate entries.
     */
    public Enumeration<String> getHeaders(Object request, String name) {
        String headerValue = getHeader(request, name);
        List<String> headers = StringOperations.parseCommaSeparatedString(headerValue);
        return Collections.enumeration(headers);
    }

    public abstract String getHeader(Object request, String name);

    public abstract List<String> getHeaderNames(Object request);


    /**
     * Session data is read from the request header with the same name.
     */
    public String getSessionObject(Object request, String key) {
        return getHeader(request, key);
    }

    @Override
    public String getSessionObjectIfString(Object request, String key) {
        return getHeader(request, key);
    }

    public Enumeration<String> getAllSessionKeysAsEnum(Object request) {
        return null;
    }

    public Map<String, String> getPostBackData(Object request) {
        return null;
    }

    /**
     * Does nothing, so a value set here cannot be read back through getAttribute, which reads
     * headers instead.
     */
    @Override
    public void setAttribute(Object requestObject, String key, Object config) {
    }

    @Override
	public String getAttribute(Object requestObject, String key) {
		return getHeader(requestObject, key);
	}

    protected abstract Map<String, RequestCookie> fetchCookies(IADLogger logger, Object request);

    protected abstract String getTraceparentHeader(IADLogger logger, Object request);

    protected abstract String getTracestateHeader(IADLogger logger, Object request);

    protected abstract IADLogger getLogger();

}

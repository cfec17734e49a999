package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AMatchPointPayload;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Match-point payload of an incoming HTTP request. It holds the server's request object and reads
 * it through a request reflector, caching nothing but the URI; subclasses override what their
 * server exposes differently. Instances are cached per thread and reused: reset clears them.
 */
public abstract class AHttpRequestPayload extends AMatchPointPayload {

    protected Object requestObject;
    protected Object invokedObject;
    protected String className;
    protected IHttpRequestReflector requestReflector;
    protected IHttpResponseReflector responseReflector;
    private boolean releaseOnEnclosingTransactionEnd;
    protected String uri;

    public AHttpRequestPayload() {
    }

    public AHttpRequestPayload(IHttpRequestReflector requestReflector) {
        this.requestReflector = requestReflector;
    }

    /**
     * Points the payload at a new request. A null reflector keeps the one set before.
     */
    public AHttpRequestPayload init(Object request, Object invokedObject, String className,
                                    IHttpRequestReflector requestReflector, IHttpResponseReflector responseReflector) {
        // Reset first. A payload reused from the thread cache must carry neither the previous
        // request's cached URI nor its release flag.
        reset();
        this.requestObject = request;
        this.invokedObject = invokedObject;
        this.className = className;
        if (requestReflector != null) {
            this.requestReflector = requestReflector;
        }
        // Unlike the request reflector, a null response reflector replaces the previous one.
        this.responseReflector = responseReflector;
        return this;
    }

    /**
     * The reflectors are kept. They belong to the server type, not to the request.
     */
    public void reset() {
        requestObject = null;
        invokedObject = null;
        className = null;
        uri = null;
        releaseOnEnclosingTransactionEnd = false;
    }

    /**
     * Whether this payload, attached to a request context, is released when the transaction that
     * encloses the request ends (set by the entry point that attached it).
     */
    public boolean shouldReleaseOnEnclosingTransactionEnd() {
        return releaseOnEnclosingTransactionEnd;
    }

    public void setReleaseOnEnclosingTransactionEnd(boolean releaseOnEnclosingTransactionEnd) {
        this.releaseOnEnclosingTransactionEnd = releaseOnEnclosingTransactionEnd;
    }

    public Object getRequest() {
        return requestObject;
    }

    public Object getInvokedObject() {
        return invokedObject;
    }

    public IHttpRequestReflector getRequestReflector() {
        return requestReflector;
    }

    public IHttpResponseReflector getResponseReflector() {
        return responseReflector;
    }

    public String getClassName() {
        // With an invoked object, the reflector names its class and the stored className is
        // ignored. Only without one is the stored name returned.
        return invokedObject == null ? className : requestReflector.getClassName(invokedObject);
    }

    public String getSimpleClassName() {
        return invokedObject == null ? null : requestReflector.getSimpleClassName(invokedObject);
    }

    public String getHttpMethod() {
        return requestReflector.getHTTPMethod(requestObject);
    }

    /**
     * The request URI, read once per request.
     */
    public String getUri() {
        // A null answer from the reflector is not cached, so the reflector is asked again on the
        // next call. Only reset or init clears a cached URI.
        if (uri == null) {
            uri = requestReflector.getURI(requestObject);
        }
        return uri;
    }

    public String getUrl() {
        return requestReflector.getURL(requestObject);
    }

    public String getHost() {
        return requestReflector.getHost(requestObject);
    }

    public int getPort() {
        return requestReflector.getPort(requestObject);
    }

    public String getScheme() {
        return requestReflector.getScheme(requestObject);
    }

    public String getLocalAddr() {
        return requestReflector.getLocalAddr(requestObject);
    }

    public int getLocalPort() {
        return requestReflector.getLocalPort(requestObject);
    }

    public String getRemoteAddr() {
        return requestReflector.getRemoteAddr(requestObject);
    }

    public int getRemotePort() {
        return requestReflector.getRemotePort(requestObject);
    }

    public String getContextPath() {
        return requestReflector.getContextPath(requestObject);
    }

    public String getServletPath() {
        return requestReflector.getServletPath(requestObject);
    }

    public String getPathInfo() {
        return requestReflector.getPathInfo(requestObject);
    }

    public String getQueryString() {
        return requestReflector.getQueryString(requestObject);
    }

    public String getHeader(String name) {
        return requestReflector.getHeader(requestObject, name);
    }

    public List<String> getHeaderNames() {
        List<String> names = requestReflector.getHeaderNames(requestObject);
        // A null from the reflector becomes an empty list, so callers can iterate without a check.
        return names == null ? Collections.<String>emptyList() : names;
    }

    public List<RequestCookie> getCookies() {
        List<RequestCookie> cookies = requestReflector.getCookies(requestObject);
        return cookies == null ? Collections.<RequestCookie>emptyList() : cookies;
    }

    /**
     * The value of the first cookie of that name, or null.
     */
    public String getCookieValue(String name) {
        if (name == null) {
            return null;
        }
        for (RequestCookie cookie : getCookies()) {
            // Both names are trimmed and then compared case-sensitively, e.g. " sid " matches
            // "sid" but not "SID".
            if (cookie.getName() != null && cookie.getName().trim().equals(name.trim())) {
                return cookie.getValue();
            }
        }
        return null;
    }

    public String getSessionObject(String name) {
        return requestReflector.getSessionObject(requestObject, name);
    }

    public String getSessionID() {
        return requestReflector.getSessionID(requestObject);
    }

    public String getUserPrincipal() {
        return requestReflector.getUserPrincipal(requestObject);
    }

    public String[] getParameterValues(String name) {
        return requestReflector.getParameterValues(requestObject, name);
    }

    public String getParameter(String name) {
        String[] values = getParameterValues(name);
        // An empty array counts as absent, the same as null.
        return values == null || values.length == 0 ? null : values[0];
    }

    /**
     * Every value of the parameter in the query string, URL-decoded, e.g. "a=1&b=2&a=x%20y" gives
     * ["1", "x y"] for "a"; null when the parameter is absent.
     */
    public String[] getParameterValuesFromQueryString(String name) {
        String query = getQueryString();
        if (name == null || query == null || query.isEmpty()) {
            return null;
        }
        List<String> values = new ArrayList<String>();
        for (String pair : query.split("&")) {
            // This skips the empty pieces left by "a=1&&b=2" or a trailing "&".
            if (pair.isEmpty()) {
                continue;
            }
            // The pair is split at the first '=', so "a=b=c" gives key "a" and value "b=c". A key
            // without '=' gives the value "".
            int eq = pair.indexOf('=');
            String key = decode(eq < 0 ? pair : pair.substring(0, eq));
            if (name.equals(key)) {
                values.add(eq < 0 ? "" : decode(pair.substring(eq + 1)));
            }
        }
        return values.isEmpty() ? null : values.toArray(new String[values.size()]);
    }

    private static String decode(String s) {
        try {
            // URLDecoder also turns '+' into a space. A malformed escape such as "%zz" throws
            // IllegalArgumentException, and the raw text is kept.
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return s;
        }
    }

    @Override
    public String toString() {
        // This checks the request first, so toString on a reset payload never calls the reflector
        // with a null request.
        return getClass().getSimpleName() + "[uri=" + (requestObject == null ? null : getUri()) + "]";
    }
}

package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.akkahttp;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.IHttpRequestReflector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.RequestCookie;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.string.StringOperations;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Implements the basic request reflector methods for akka-http
 * requests, delegating to AkkaHttpReflectorUtils.
 */

@Singleton
public class AkkaHttpRequestReflector implements IHttpRequestReflector {
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.scalaAkkaHttpRequestReflector");

    private final AkkaHttpReflectorUtils akkaHttpReflectorUtils;

    @Inject
    public AkkaHttpRequestReflector(AkkaHttpReflectorUtils akkaHttpReflectorUtils) {
        this.akkaHttpReflectorUtils = akkaHttpReflectorUtils;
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
        return null;
    }

    /**
     *
     * Implemented by akkaHttpReflectorUtils
     * @param httpRequest HttpRequest object
     * @return String
     */
    @Override
    public String getHost(Object httpRequest) {
        return akkaHttpReflectorUtils.getHost(logger, httpRequest);
    }

    /**
     *
     * Implemented by akkaHttpReflectorUtils
     * @param httpRequest HttpRequest object
     * @return int
     */
    @Override
    public int getPort(Object httpRequest) {
        return akkaHttpReflectorUtils.getPort(logger, httpRequest);
    }

    @Override
    public int getContentLength(Object request) {
        // Returns -1 if the header value is not a plain integer.
        String contentLength = getHeader(request, "Content-Length");
        if (StringOperations.isEmpty(contentLength)) {
            return 0;
        }
        try {
            return Integer.parseInt(contentLength);
        } catch (NumberFormatException e) {
            return -1;
        }

    }

    /**
     *
     * Implemented by akkaHttpReflectorUtils
     * @param request HttpRequest Object
     * @return String
     */
    @Override
    public String getURI(Object request) {
        return akkaHttpReflectorUtils.getUri(logger, request);
    }

    /**
     *
     * Implemented by akkaHttpReflectorUtils
     * @param request HttpRequest Object
     * @return String
     */
    @Override
    public String getURL(Object request) {
        return akkaHttpReflectorUtils.getUrl(logger, request);
    }

    @Override
    public String getScheme(Object request) {
        return akkaHttpReflectorUtils.getScheme(logger, request);
    }

    @Override
    public String getSessionID(Object request) {
        return null;
    }

    @Override
    public String getUserPrincipal(Object request) {
        return null;
    }

    /**
     *
     * Implemented by akkaHttpReflectorUtils
     * @param httpRequest HttpRequest Object
     * @return String
     */
    @Override
    public String getHTTPMethod(Object httpRequest) {
        return akkaHttpReflectorUtils.getMethod(logger, httpRequest);
    }

    @Override
    public String getRemoteUser(Object request) {
        return null;
    }

    /**
     * Takes the Remote Address from the http header 'X-Forwarded-For',
     * falling back to 'Remote-Address' and then 'X-Real-IP'.
     *
     * @param request HttpRequest Object
     * @return String
     */
    @Override
    public String getRemoteAddr(Object request) {
        // Each header is tried in turn, and the first one present wins. X-Forwarded-For is
        // returned whole, so it may contain a comma-separated chain of addresses.
        String addr = getHeader(request, "X-Forwarded-For");
        if (addr == null) {
            addr = getHeader(request, "Remote-Address");
            if (addr == null) {
                addr = getHeader(request, "X-Real-IP");
            }
        }
        return addr;
    }

    /**
     * No socket is available, so the local address and port come from the request URI's host and
     * port.
     */
    @Override
    public String getLocalAddr(Object request) {
        return getHost(request);
    }

    @Override
    public int getLocalPort(Object request) {
        return getPort(request);
    }

    @Override
    public int getRemotePort(Object request) {
        // -1 always, because the remote port is not available from the request object.
        return -1;
    }

    @Override
    public String getPathInfo(Object request) {
        return null;
    }

    @Override
    public String getContextPath(Object request) {
        return null;
    }

    /**
     *
     * Implemented by akkaHttpReflectorUtils
     * @param request HttpRequest Object
     * @return String
     */
    @Override
    public String getQueryString(Object request) {
        return akkaHttpReflectorUtils.getQuery(logger, request);
    }

    @Override
    public String getServletPath(Object request) {
        return null;
    }

    /**
     *
     * Implemented by akkaHttpReflectorUtils
     * @param request HttpRequest Object
     * @param name String
     * @return String[]
     */
    @Override
    public String[] getParameterValues(Object request, String name) {
        return akkaHttpReflectorUtils.getParameterValues(logger, request, name);
    }

    /**
     *
     * Implemented by akkaHttpReflectorUtils
     * @param request HttpRequest Object
     * @return Set<String>
     */
    @Override
        public Set<String> getParamNames(Object request) {
        return akkaHttpReflectorUtils.getParameterNames(logger, request);
    }

    @Override
    public Map<String, String[]> getParamMap(Object request) {
        return null;
    }

    /**
     *
     * Implemented by akkaHttpReflectorUtils
     * @param request HttpRequest Object
     * @return List<RequestCookie>
     */
    @Override
    public List<RequestCookie> getCookies (Object request) {
        return akkaHttpReflectorUtils.getCookies(logger, request);
    }

    @Override
    public Enumeration<String> getHeaders(Object request, String headerName) {
        // A missing header gives the parse a null string; a present one is split on commas, e.g.
        // "a, b" gives two entries.
        return Collections.enumeration(StringOperations.parseCommaSeparatedString(getHeader(request, headerName)));
    }

    @Override
    public String getHeader(Object requestObject, String headerName) {
        // Rebuilds the full header map on every call and matches the name exactly, including
        // letter case.
        return getHeaderMap(requestObject).get(headerName);
    }

    /**
     *
     * Implemented by akkaHttpReflectorUtils
     * @param requestObject HttpRequest Object
     * @return Map<String,String>
     */
    private Map<String, String> getHeaderMap(Object requestObject) {
        return akkaHttpReflectorUtils.getHeaderMap(logger, requestObject);
    }

    /**
     *
     * Implemented by akkaHttpReflectorUtils
     * @param requestObject HttpRequest Object
     * @return List<String>
     */
    @Override
    public List<String> getHeaderNames(Object requestObject) {
        return new ArrayList<>(getHeaderMap(requestObject).keySet());
    }

    @Override
    public String getSessionObject(Object request, String sessionKey) {
        return null;
    }

    @Override
    public String getSessionObjectIfString(Object request, String sessionKey) {
        return null;
    }

    @Override
    public Enumeration<String> getAllSessionKeysAsEnum(Object request) {
        return null;
    }

    @Override
    public Map<String, String> getPostBackData(Object request) {
        return null;
    }

    @Override
    public void setAttribute(Object requestObject, String name, Object value) {

    }

    @Override
    public String getAttribute(Object request, String attributeKey) {
        return null;
    }

}

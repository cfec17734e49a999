/*
 * Undertow request reflector that sends host, port, content length, URI, URL, scheme, method,
 * addresses, ports, query string, cookies and single headers to static UndertowReflectorUtils
 * helpers, passing this class's logger. Servlet-only features such as sessions, form parameters,
 * header enumeration, path parts and attributes instead return fixed values: an empty string,
 * "unknown", null or a new empty collection. Callers must therefore handle null from several
 * getters.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.undertow;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.IHttpRequestReflector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.RequestCookie;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class UndertowHttpRequestReflector implements IHttpRequestReflector {
    /**
     * Placeholder that getUserPrincipal returns for every request.
     */
    private static final String UNKNOWN = "unknown";
    private static IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.undertow.UndertowHttpRequestReflector");

    @Inject
    public UndertowHttpRequestReflector() {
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
        return "";
    }

    @Override
    public String getHost(Object request) {
        return UndertowReflectorUtils.getHost(logger, request);
    }

    @Override
    public int getPort(Object request) {
        return UndertowReflectorUtils.getPort(logger, request);
    }

    @Override
    public int getContentLength(Object request) {
        return UndertowReflectorUtils.getContentLength(logger, request);
    }

    @Override
    public String getURI(Object request) {
        return UndertowReflectorUtils.getURI(logger, request);
    }

    @Override
    public String getURL(Object request) {
        return UndertowReflectorUtils.getURL(logger, request);
    }

    @Override
    public String getScheme(Object request) {
        return UndertowReflectorUtils.getScheme(logger, request);
    }

    @Override
    public String getSessionID(Object request) {
        return "";
    }

    @Override
    public String getUserPrincipal(Object request) {
        return UNKNOWN;
    }

    @Override
    public String getHTTPMethod(Object request) {
        return UndertowReflectorUtils.getHTTPMethod(logger, request);
    }

    @Override
    public String getRemoteUser(Object request) {
        return null;
    }

    @Override
    public String getLocalAddr(Object request) {
        return UndertowReflectorUtils.getLocalAddr(logger, request);
    }

    @Override
    public int getLocalPort(Object request) {
        return UndertowReflectorUtils.getLocalPort(logger, request);
    }

    @Override
    public String getRemoteAddr(Object request) {
        return UndertowReflectorUtils.getRemoteAddr(logger, request);
    }

    @Override
    public int getRemotePort(Object request) {
        return UndertowReflectorUtils.getRemotePort(logger, request);
    }

    @Override
    public String getPathInfo(Object request) {
        return null;
    }

    @Override
    public String getContextPath(Object request) {
        return null;
    }

    @Override
    public String getQueryString(Object request) {
        return UndertowReflectorUtils.getQueryString(logger, request);
    }

    @Override
    public String getServletPath(Object request) {
        return null;
    }

    @Override
    public String[] getParameterValues(Object request, String name) {
        return new String[0];
    }

    @Override
    public Set<String> getParamNames(Object request) {
        return new HashSet<>();
    }

    @Override
    public Map<String, String[]> getParamMap(Object request) {
        return new HashMap<>();
    }

    @Override
    public List<RequestCookie> getCookies(Object request) {
        return UndertowReflectorUtils.getRequestCookies(logger, request);
    }

    @Override
    public Enumeration<String> getHeaders(Object request, String headerName) {
        return null;
    }

    @Override
    public String getHeader(Object request, String headerName) {
        return UndertowReflectorUtils.getHeader(logger, request, headerName);
    }

    @Override
    public List<String> getHeaderNames(Object request) {
        return new ArrayList<>();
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

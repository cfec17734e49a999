/*
 * Reflective accessors for an HTTP request that is always passed as a plain Object, so one
 * interface can serve different request types. It adds to IBasicRequestReflector the request's
 * identity, addresses and ports, URI parts, session data, parameters, cookies, header names and
 * attributes. setAttribute is the only method that writes to the request.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IBasicRequestReflector;

import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface IHttpRequestReflector extends IBasicRequestReflector {

    String getClassName(Object request);

    String getSimpleClassName(Object request);

    String getServletName(Object request);

    /**
     * Host and port come separately for the request itself, its local side and its remote side,
     * each port as an int.
     */
    String getHost(Object request);

    int getPort(Object request);

    int getContentLength(Object request);

    String getURI(Object request);

    String getURL(Object request);

    String getScheme(Object request);

    String getSessionID(Object request);

    String getUserPrincipal(Object request);

    String getHTTPMethod(Object request);

    String getRemoteUser(Object request);

    String getLocalAddr(Object request);

    int getLocalPort(Object request);

    String getRemoteAddr(Object request);

    int getRemotePort(Object request);

    String getPathInfo(Object request);

    String getContextPath(Object request);

    String getQueryString(Object request);

    String getServletPath(Object request);

    String[] getParameterValues(Object request, String name);

    Set<String> getParamNames(Object request);

    Map<String, String[]> getParamMap(Object request);

    List<RequestCookie> getCookies(Object request);

    /**
     * Header names come back as a List, while getAllSessionKeysAsEnum returns an Enumeration, so
     * callers must iterate them differently.
     */
    List<String> getHeaderNames(Object request);

    String getSessionObject(Object request, String key);

    String getSessionObjectIfString(Object request, String key);

    Enumeration<String> getAllSessionKeysAsEnum(Object request);

    Map<String, String> getPostBackData(Object request);

    void setAttribute(Object request, String name, Object value);

    String getAttribute(Object request, String name);
}

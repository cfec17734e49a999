package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request;

import java.util.Map;

/**
 * Writes to a response object of a server API the agent cannot link against: the headers and
 * cookies that the agent adds to a response (end user monitoring, tier decoration).
 */
public interface IHttpResponseReflector {

    /**
     * Adds each header to the response; an existing header of the same name keeps its value.
     */
    void addHeaders(Map<String, String> headers, Object response);

    /**
     * Adds each cookie to the response as a Set-Cookie header.
     */
    void addCookies(Map<String, RequestCookie> cookies, Object response);
}

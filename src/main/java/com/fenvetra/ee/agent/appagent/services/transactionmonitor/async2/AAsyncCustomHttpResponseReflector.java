package com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.IHttpResponseReflector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.RequestCookie;

import java.util.Map;

/**
 * Writes headers and cookies on the response objects of an asynchronous HTTP framework, which the
 * subclass knows how to reach. Empty maps write nothing.
 */
public abstract class AAsyncCustomHttpResponseReflector implements IHttpResponseReflector
{
    /**
     * Subclasses only ever receive a non-empty map and a non-null response; null or empty headers
     * and a null response write nothing.
     */
    @Override
    public void addHeaders(Map<String, String> headers, Object response)
    {
        if (headers != null && !headers.isEmpty() && response != null)
        {
            addHeadersToResponse(headers, response);
        }
    }

    /**
     * Same guard as for headers, so addCookiesToResponse never sees a null or empty map or a null
     * response.
     */
    @Override
    public void addCookies(Map<String, RequestCookie> cookies, Object response)
    {
        if (cookies != null && !cookies.isEmpty() && response != null)
        {
            addCookiesToResponse(cookies, response);
        }
    }

    protected abstract void addCookiesToResponse(Map<String, RequestCookie> cookieMap, Object response);

    protected abstract void addHeadersToResponse(Map<String, String> headerMap, Object response);
}

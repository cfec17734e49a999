package com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AAsyncCustomHttpResponseReflector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.RequestCookie;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.play.CookieUtility;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Adds the agent's headers and cookies to a Netty 4 HttpResponse by reflection.
 */
@Singleton
public class NettyV4HttpResponseReflector extends AAsyncCustomHttpResponseReflector {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.netty.v4.NettyV4HttpResponseReflector");

    private static final String SET_COOKIE = "Set-Cookie";

    @Inject
    public NettyV4HttpResponseReflector() {
    }

    /**
     * Each cookie becomes its own Set-Cookie header.
     */
    @Override
    protected void addCookiesToResponse(Map<String, RequestCookie> cookieMap, Object response) {
        if (cookieMap == null || cookieMap.isEmpty() || response == null) {
            return;
        }
        for (RequestCookie cookie : cookieMap.values()) {
            addHeader(response, SET_COOKIE, CookieUtility.encode(cookie));
        }
    }

    @Override
    protected void addHeadersToResponse(Map<String, String> headerMap, Object response) {
        if (headerMap == null || headerMap.isEmpty() || response == null) {
            return;
        }
        for (Map.Entry<String, String> entry : headerMap.entrySet()) {
            addHeader(response, entry.getKey(), entry.getValue());
        }
    }

    /**
     * Adds through the response's HttpHeaders: headers().add(String, Object).
     */
    protected void addHeader(Object response, String name, String value) {
        try {
            Object headers = ReflectionUtility.invokeMethod(response, "headers");
            if (headers != null) {
                ReflectionUtility.invokeMethod(headers, "add", new Class[]{String.class, Object.class}, new Object[]{name, value});
            }
        } catch (ReflectionException e) {
            if (!e.isCached()) {
                logger.debug("Failed to add header " + name + " to response", e);
            }
        }
    }

    /**
     * Called by the entry interceptor once its request is handed over. This reflector writes straight
     * onto the response it is given and keeps nothing per request or per thread, so there is nothing to
     * release.
     */
    public void cleanup() {
    }
}

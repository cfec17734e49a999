package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.webflux.reactor.netty;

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
 * Adds the agent's headers and cookies to a Reactor Netty HttpServerResponse by reflection.
 */
@Singleton
public class ReactorNettyHttpResponseReflector extends AAsyncCustomHttpResponseReflector {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.reactor.netty.ReactorNettyHttpResponseReflector");

    private static final String SET_COOKIE = "Set-Cookie";

    @Inject
    public ReactorNettyHttpResponseReflector() {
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
     * HttpServerResponse.addHeader(CharSequence, CharSequence).
     */
    protected void addHeader(Object response, String name, String value) {
        try {
            ReflectionUtility.invokeMethod(response, "addHeader", new Class[]{CharSequence.class, CharSequence.class}, new Object[]{name, value});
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

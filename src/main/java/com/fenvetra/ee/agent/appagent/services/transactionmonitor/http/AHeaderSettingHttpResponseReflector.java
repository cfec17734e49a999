package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AAsyncCustomHttpResponseReflector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.RequestCookie;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.play.CookieUtility;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;

import java.util.Map;

/**
 * Adds the agent's headers and cookies to a response by reflection; each subclass says how one
 * header is written. A failed reflective call is logged (once) and the header is skipped.
 */
public abstract class AHeaderSettingHttpResponseReflector extends AAsyncCustomHttpResponseReflector {

    private static final String SET_COOKIE = "Set-Cookie";

    private final IADLogger logger;

    protected AHeaderSettingHttpResponseReflector(IADLogger logger) {
        this.logger = logger;
    }

    /**
     * Writes one header onto the response.
     */
    protected abstract void writeHeader(Object response, String name, String value) throws ReflectionException;

    /**
     * Each cookie becomes its own Set-Cookie header.
     */
    @Override
    protected void addCookiesToResponse(Map<String, RequestCookie> cookieMap, Object response) {
        // A null or empty map, or a null response, writes nothing and logs nothing.
        if (cookieMap == null || cookieMap.isEmpty() || response == null) {
            return;
        }
        // Set-Cookie values must not be folded into one comma-joined header, so each cookie is
        // written on its own.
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
     * A failure on one header does not stop the loop over the rest. Only exceptions not marked as
     * cached are logged, so a failure that keeps repeating is not logged each time.
     */
    protected void addHeader(Object response, String name, String value) {
        try {
            writeHeader(response, name, value);
        } catch (ReflectionException e) {
            if (!e.isCached()) {
                logger.debug("Failed to add header " + name + " to response", e);
            }
        }
    }
}

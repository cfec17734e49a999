/*
 * Writes cookies and extra headers onto an Undertow response that is reached only through
 * reflection. It is the Undertow-specific half of the async custom response reflector. Both
 * overrides fetch the response's header map once through the shared UndertowReflectorUtils, then
 * add one header per map entry. Nothing is written when the response or the input map is null or
 * empty, or when the header map cannot be fetched.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.undertow;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AAsyncCustomHttpResponseReflector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.RequestCookie;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.play.CookieUtility;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class UndertowHttpResponseReflector extends AAsyncCustomHttpResponseReflector {
  private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.undertow..UndertowHttpResponseReflector");

  /**
   * Set once by injection. It is the only way this class touches Undertow types, because both the
   * header map and the header keys are handled reflectively there.
   */
  private UndertowReflectorUtils reflectorUtils;

  @Inject
  public UndertowHttpResponseReflector(UndertowReflectorUtils undertowReflectorUtils) {
    reflectorUtils = undertowReflectorUtils;
  }

  @Override
  protected void addCookiesToResponse(Map<String, RequestCookie> cookieMap, Object response) {
    // The size check skips the reflective header-map lookup when there is nothing to write.
    if(response != null && cookieMap != null && cookieMap.size() > 0) {
      Object headers = reflectorUtils.getResponseHeaders(logger, response);
      if(headers != null) {
        // The map keys only serve to fetch each cookie, and each cookie is encoded separately by
        // CookieUtility into the header value.
        for(String cookieName : cookieMap.keySet()) {
          String cookieStr = CookieUtility.encode(cookieMap.get(cookieName));
          // Each cookie gets its own add call under the name Set-Cookie, so two cookies in the map
          // produce two add calls rather than one joined value.
          reflectorUtils.addResponseHeader(logger, response, headers, "Set-Cookie", cookieStr);
        }
      }
    }
  }

  @Override
  protected void addHeadersToResponse(Map<String, String> headerMap, Object response) {
    if(response != null && headerMap != null && headerMap.size() > 0) {
      Object headers = reflectorUtils.getResponseHeaders(logger, response);
      if(headers != null) {
        for(Map.Entry<String, String> entry : headerMap.entrySet()) {
          // The header name is passed as a plain String, and addResponseHeader wraps it in
          // Undertow's key type before calling add.
          reflectorUtils.addResponseHeader(logger, response, headers, entry.getKey(), entry.getValue());
        }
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

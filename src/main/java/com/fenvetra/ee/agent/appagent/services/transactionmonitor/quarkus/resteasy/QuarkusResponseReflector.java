/*
 * Writes extra headers and cookies onto an outgoing response object by reflection, as the concrete
 * hooks of AAsyncCustomHttpResponseReflector. Both methods return early on null or empty input.
 * They also stop when QuarkusUtils.headerWritten reports the headers as already written, so
 * nothing is added after that point. Cookies are appended as separate Set-Cookie values on the
 * response's headers field, while plain headers go through putHeader.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.quarkus.resteasy;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AAsyncCustomHttpResponseReflector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.RequestCookie;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.play.CookieUtility;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.agent.util.reflect.Types;

import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class QuarkusResponseReflector extends AAsyncCustomHttpResponseReflector {

  private static final IADLogger logger =
          ADLoggerFactory.getLogger("com.fenvetra.tm.micronaut.QuarkusResponseReflector");

  /**
   * Parameter types for the reflective lookup of the two-argument add method on the headers
   * object.
   */
  private static final Class[] charSequenceParam = {CharSequence.class, CharSequence.class};
  private static final String setCookie = "Set-Cookie";

  @Inject
  public QuarkusResponseReflector() {}

  @Override
  protected void addCookiesToResponse(Map<String, RequestCookie> cookieMap, Object response) {
    if (cookieMap == null || cookieMap.isEmpty()) {
      logger.debug("cookie map empty, cannot set header");
      return;
    }
    if (response == null) {
      logger.debug("Response is null, cannot add cookies");
      return;
    }

    try {
      if (QuarkusUtils.headerWritten(response)) {
        return;
      }
      // Reads the headers field directly rather than through a method. One add call per cookie
      // lets several Set-Cookie values sit side by side. A failure part way through keeps the
      // cookies added before it.
      Object multiHeadersMap = ReflectionUtility.getField(response, "headers");
      for (RequestCookie cookie : cookieMap.values()) {
        ReflectionUtility.invokeMethod(multiHeadersMap, "add",
                charSequenceParam, new Object[]{setCookie, CookieUtility.encode(cookie)});
      }
    } catch (ReflectionException e) {
      if (!e.isCached()) {
        logger.error("Failed to add cookies", e);
      }
    }
  }

  @Override
  protected void addHeadersToResponse(Map<String, String> headerMap, Object response) {
    if (headerMap == null || headerMap.isEmpty()) {
      logger.debug("header map empty, cannot add headers");
      return;
    }
    if (response == null) {
      logger.debug("Response is null, cannot add headers");
      return;
    }

    try {
      if (QuarkusUtils.headerWritten(response)) {
        return;
      }
      for (Map.Entry<String, String> e : headerMap.entrySet()) {
        // Keys and values are passed as Strings to match putHeader's two String parameters. As
        // with cookies, a failure ends the loop but keeps the headers already put.
        ReflectionUtility.invokeMethod(response, "putHeader",
                Types.STRING_STRING_CLASS_ARRAY, new Object[]{ e.getKey(), e.getValue() });
      }
      } catch (ReflectionException e) {
        if (!e.isCached()) {
          logger.error("Failed to add headers", e);
        }
      }
    }
}

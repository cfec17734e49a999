/*
 * Reads request data from Undertow exchange objects and writes response headers to them, all
 * through reflection on named getters. The static request getters follow one pattern: invoke a
 * getter, log at debug unless the ReflectionException reports itself as cached, and fall back to
 * an empty string, -1, 0, null or an empty list. The instance methods serve responses.
 * addResponseHeader first has initializeHttpStringClass load Undertow's HttpString class from the
 * response's own class loader. That class is kept behind a weak reference, and loading happens in
 * a synchronized method.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.undertow;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.RequestCookie;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.play.CookieUtility;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.agent.util.reflect.Types;
import com.fenvetra.ee.util.string.StringOperations;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class UndertowReflectorUtils {

  /**
   * Holds the key class weakly so this singleton does not keep it alive. If it is collected, get
   * returns null and the next header write loads it again.
   */
  WeakReference<Class<?>> httpStringClass = new WeakReference<>(null);

  @Inject
  public UndertowReflectorUtils() {
  }

  /**
   * Calls get on the request header map, then peek for the first value. If get fails, the method
   * returns null. If peek fails, header still holds the object returned by get, so that object's
   * toString is returned instead.
   */
  static String getHeader(IADLogger logger, Object request, String headerName) {
    Object headerMap = UndertowReflectorUtils.getRequestHeaders(logger, request);
    Object header = null;
    try {
      // The single String parameter type selects the get overload that takes a String name.
      header = ReflectionUtility.invokeMethod(headerMap, "get", Types.STRING_CLASS_ARRAY, new Object[] {headerName});
    }
    catch(ReflectionException e) {
      if (!e.isCached()) {
        logger.debugParams("Unable to get header {} from request", new Object[] {headerName});
      }
      return null;
    }

    try {
      header = ReflectionUtility.invokeMethod(header, "peek");   // can be null
    }
    catch(ReflectionException e) {
      if (!e.isCached()) {
        logger.debugParams("Unable to get header {} from request", new Object[] {headerName});
      }
    }
    // A non-String first value is turned into text with toString.
    return header != null ? header.toString() : null;
  }

  /**
   * Returns null on failure, and getHeader passes that null straight on as the target of its next
   * reflective call.
   */
  static Object getRequestHeaders(IADLogger logger, Object request) {
    Object requestHeaders = null;
    try {
      requestHeaders = ReflectionUtility.invokeMethod(request, "getRequestHeaders");
    }
    catch(ReflectionException e) {
      if (!e.isCached()) {
        logger.debug("Unable to get request headerMap", e);
      }
    }
    return requestHeaders;
  }

  /**
   * The URI, URL, scheme, host, method and query-string getters all turn a failed or null result
   * into an empty string, so callers never receive null from them.
   */
  static String getURI(IADLogger logger, Object request) {
    String uri = null;
    try {
      uri = (String)ReflectionUtility.invokeMethod(request, "getRequestURI");
    }
    catch (ReflectionException e) {
      if (!e.isCached()) {
        logger.debug("Unable to retrieve URI from request", e);
      }
    }

    return uri != null ? uri : "";
  }

  static String getURL(IADLogger logger, Object request) {
    String url = null;
    try {
      url = (String)ReflectionUtility.invokeMethod(request, "getRequestURL");
    }
    catch (ReflectionException e) {
      if (!e.isCached()) {
        logger.debug("Unable to retrieve URL from request", e);
      }
    }

    return url != null ? url : "";
  }


  static String getScheme(IADLogger logger, Object request) {
    String scheme = null;
    try {
      scheme = (String)ReflectionUtility.invokeMethod(request, "getRequestScheme");
    }
    catch (ReflectionException e) {
      if (!e.isCached()) {
        logger.debug("Unable to retrieve Scheme from request", e);
      }
    }

    return scheme != null ? scheme : "";
  }

  static String getHost(IADLogger logger, Object request) {
    String host = null;
    try {
      host = (String)ReflectionUtility.invokeMethod(request, "getHostName");
    }
    catch (ReflectionException e) {
      if (!e.isCached()) {
        logger.debug("Unable to retrieve HostName from request", e);
      }
    }

    return host != null ? host : "";
  }

  /**
   * -1 marks an unknown port, which cannot be confused with a real port number. getLocalPort and
   * getRemotePort use the same value.
   */
  static int getPort(IADLogger logger, Object request) {
    Integer port = null;
    try {
      port = (Integer)ReflectionUtility.invokeMethod(request, "getHostPort");
    }
    catch (ReflectionException e) {
      if (!e.isCached()) {
        logger.debug("Unable to retrieve port from request", e);
      }
    }

    return port != null ? port : -1;
  }

  /**
   * The method is fetched as an Object and rendered with toString, so whatever type Undertow
   * returns for it is reduced to text.
   */
  static String getHTTPMethod(IADLogger logger, Object request) {
    Object httpMethod = null;
    try {
      httpMethod = ReflectionUtility.invokeMethod(request, "getRequestMethod");
    }
    catch (ReflectionException e) {
      if (!e.isCached()) {
        logger.debug("Unable to retrieve http method from request", e);
      }
    }

    return httpMethod != null ? httpMethod.toString() : "";
  }

  static String getLocalAddr(IADLogger logger, Object request) {
    // One dotted chain walks the connection, its local address and that address's host part. No
    // ReflectionException is caught here, and a null result alone triggers the debug line, which
    // has no cached check and so logs on every miss.
    Object localAddress = ReflectionUtility.invokeSimpleGetterRecursiveWithString(request, "getConnection().getLocalAddress().getAddress()");
    if(localAddress == null) {
      logger.debug("Unable to get local address.");
    }

    return localAddress != null ? localAddress.toString() : "";
  }

  static int getLocalPort(IADLogger logger, Object request) {
    Integer localPort = (Integer)ReflectionUtility.invokeSimpleGetterRecursiveWithString(request, "getConnection().getLocalAddress().getPort()");
    if(localPort == null) {
      logger.debug("Unable to get local port");
    }

    return  localPort != null ? localPort : -1;
  }

  static String getRemoteAddr(IADLogger logger, Object request) {
    // Same chain as the local lookup, but through the peer address, so this gives the client side
    // of the connection.
    Object remoteAddress = ReflectionUtility.invokeSimpleGetterRecursiveWithString(request, "getConnection().getPeerAddress().getAddress()");
    if(remoteAddress == null) {
      logger.debug("Unable to get remote address");
    }

    return remoteAddress != null ? remoteAddress.toString() : "";
  }

  static int getRemotePort(IADLogger logger, Object request) {
    Integer remotePort = (Integer)ReflectionUtility.invokeSimpleGetterRecursiveWithString(request, "getConnection().getPeerAddress().getPort()");
    if(remotePort == null) {
      logger.debug("Unable to get remote port");
    }

    return remotePort != null ? remotePort : -1;
  }

  static String getQueryString(IADLogger logger, Object request) {
    String queryString = null;
    try {
      queryString = (String)ReflectionUtility.invokeMethod(request, "getQueryString");
    }
    catch (ReflectionException e) {
      if (!e.isCached()) {
        logger.debug("Unable to retrieve query string from request", e);
      }
    }

    return queryString != null ? queryString : "";
  }

  static int getContentLength(IADLogger logger, Object request) {
    Long contentLength = null;
    try {
      contentLength = (Long)ReflectionUtility.invokeMethod(request, "getRequestContentLength");
    }
    catch (ReflectionException e) {
      if (!e.isCached()) {
        logger.debug("Unable to get content length", e);
      }
    }

    // The Long is narrowed with intValue, so lengths above Integer.MAX_VALUE wrap: 3,000,000,000
    // becomes -1,294,967,296. A failed lookup yields 0.
    return contentLength != null ? contentLength.intValue() : 0;
  }

  /**
   * Decodes the single Cookie header and copies the map's values into a new list. A missing or
   * empty header, or a null decode result, gives an empty list, so callers never get null.
   */
  static List<RequestCookie> getRequestCookies(IADLogger logger, Object request) {
    Map<String, RequestCookie> cookieMap = null;
    String cookieString = UndertowReflectorUtils.getHeader(logger, request, "Cookie");
    if(!StringOperations.isEmpty(cookieString)) {
      cookieMap = CookieUtility.decode(cookieString);
    }
    if(cookieMap != null) {
      return new ArrayList<RequestCookie>(cookieMap.values());
    }
    return new ArrayList<>();
  }

  /**
   * Returns null on failure, and both response reflector methods then skip writing.
   */
  Object getResponseHeaders(IADLogger logger, Object response) {
    Object responseHeaders = null;
    try {
      responseHeaders = ReflectionUtility.invokeMethod(response, "getResponseHeaders");
    }
    catch(ReflectionException e) {
      if(!e.isCached()) {
        logger.debug("Unable to get response headers", e);
      }
    }
    return responseHeaders;
  }

  /**
   * Undertow's header map is keyed by HttpString, so each name is wrapped in a new HttpString
   * before add is called with the HttpString and String signature. A missing key class is logged
   * on every call. A ReflectionException is logged only when it is not cached.
   */
  void addResponseHeader(IADLogger logger, Object response, Object headerMap, String key, String value) {
    try {
      // Must run before the reference is read below. It needs a non-null response, because the
      // class loader is taken from the response's class.
      initializeHttpStringClass(response);
      if (httpStringClass.get() != null) {
        Object keyObject = ReflectionUtility.newInstance(httpStringClass.get(), new Class[]{String.class}, new Object[]{key});
        ReflectionUtility.invokeMethod(headerMap, "add", new Class[]{httpStringClass.get(), String.class}, new Object[]{keyObject, value});
      } else {
        logger.debug("Unable to add Response header as cannot get Header Key Class");
      }
    }
    catch (ReflectionException e) {
      if (!e.isCached()) {
        logger.debugParams("Unable to add {} header to response", new Object[]{key});
      }
    } catch (ClassNotFoundException e) {
      logger.debug("Error occured trying to get Key class.", e);
    }
  }

  /**
   * Synchronized so that concurrent first writes do not each reassign the field. Passing false to
   * forName loads the class without running its static initializer.
   */
  synchronized void initializeHttpStringClass(Object response) throws ClassNotFoundException {
    if (httpStringClass.get() == null) {
      ClassLoader classLoader = response.getClass().getClassLoader();
      httpStringClass = new WeakReference<>(Class.forName("io.undertow.util.HttpString", false, classLoader));
    }
  }

  /**
   * These three methods only name the header, and getHeader does the lookup, so each returns null
   * when its header is absent.
   */
  String getCorrelationHeader(IADLogger logger, Object request) {
    return getHeader(logger, request, "singularityheader");
  }

  String getTraceparentHeader (IADLogger logger, Object request) {
    return getHeader(logger, request, "traceparent");
  }

  String getTracestateHeader (IADLogger logger, Object request) {
    return getHeader(logger, request, "tracestate");
  }

  /**
   * Reads the field named exchange directly instead of calling a getter, and returns null if the
   * read fails.
   */
  Object getHttpExchangeFromAjpResponse(IADLogger logger, Object ajpResponse) {
    Object responseHeaders = null;
    try {
      responseHeaders = ReflectionUtility.getField(ajpResponse, "exchange");
    }
    catch(ReflectionException e) {
      if(!e.isCached()) {
        logger.debug("Unable to get exchange from " + ajpResponse, e);
      }
    }
    return responseHeaders;
  }

  /**
   * A result that is not a Boolean, including null, is logged and leaves the answer false. A
   * failed call also gives false.
   */
  boolean isInIoThread(IADLogger logger, Object exchange) {
    boolean isInIoThread = false;
    try {
      Object isInIoThreadObj = ReflectionUtility.invokeMethod(exchange, "isInIoThread");
      if (isInIoThreadObj instanceof Boolean) {
        isInIoThread = (Boolean) isInIoThreadObj;
      } else {
        logger.debugParams("[{}] is not a boolean. HttpExchange: [{}]", new Object[]{isInIoThreadObj, exchange});
      }
    } catch (ReflectionException e) {
      if (!e.isCached()) {
        logger.debugParams("Unable to invoke [{}] from [{}]. {}", new Object[]{"isInIoThread", exchange, e});
      }
    }
    return isInIoThread;
  }
}

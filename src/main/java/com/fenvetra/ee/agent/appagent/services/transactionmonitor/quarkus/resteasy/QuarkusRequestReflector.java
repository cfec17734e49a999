/*
 * Reads request data out of an HTTP server request object whose type is not linked at compile
 * time, by calling its methods through ReflectionUtility. Most getters follow one pattern: make a
 * reflective call or a chain of calls, cast the result to the expected type, and return a fallback
 * value (empty string, 0, null or an empty collection) on a ReflectionException or
 * ClassCastException instead of throwing. Headers come through QuarkusUtils. Content length,
 * cookies and the parameter map are built on top of the header and parameter getters. Session,
 * servlet, user and attribute members return fixed empty values.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.quarkus.resteasy;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.IHttpRequestReflector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.RequestCookie;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.play.CookieUtility;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.agent.util.reflect.Types;
import com.fenvetra.ee.util.string.StringOperations;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Reflector for quarkus and rest easy.
 */
@Singleton
public class QuarkusRequestReflector implements IHttpRequestReflector {

  private static final IADLogger logger =
      ADLoggerFactory.getLogger("com.fenvetra.tm.micronaut.QuarkusRequestReflector");

  /**
   * Each array names, in order, the chain of no-argument calls passed to
   * invokeSimpleGetterRecursive. Host and port come from the request's authority, local and remote
   * values from the connection's address objects, and the name sets from the params or headers
   * object.
   */
  private static final String[] getHostGetter = {"authority", "host"};
  private static final String[] getPortGetter = {"authority", "port"};
  private static final String[] getLocalAddrGtter = {"connection", "localAddress", "host"};
  private static final String[] getLocalPortGetter = {"connection", "localAddress", "port"};
  private static final String[] getRemoteAddrGetter = {"connection", "remoteAddress", "host"};
  private static final String[] getRemotePortGetter = {"connection", "remoteAddress", "port"};
  private static final String[] getParamNamesGetter = {"params", "names"};
  private static final String[] getHeaderNamesGetter = {"headers", "names"};

  /**
   * Holds no per-request state; every value is read from the request passed in, so one shared
   * instance can serve all requests.
   */
  @Inject
  public QuarkusRequestReflector() {}

  @Override
  public String getClassName(Object invokedObject) {
    return invokedObject.getClass().getName();
  }

  @Override
  public String getSimpleClassName(Object invokedObject) {
    return invokedObject.getClass().getSimpleName();
  }

  /**
   * Returns the empty string for any input; no servlet name is read.
   */
  @Override
  public String getServletName(Object invokedObject) {
    return "";
  }

  /**
   * Falls back to the empty string when the lookup fails or the result is not a String. The catch
   * pattern below repeats through the class: a ReflectionException whose isCached() is true is not
   * logged.
   */
  @Override
  public String getHost(Object request) {
    String host = "";
    try {
      host = (String) ReflectionUtility.invokeSimpleGetterRecursive(request, getHostGetter);
    } catch (ReflectionException e) {
      if (!e.isCached()) {
        logger.debug("Reflection Error trying to retrieve Host", e);
      }
    } catch (ClassCastException e) {
      logger.debug("Failed to cast host to string", e);
    }

    return host;
  }

  /**
   * Returns 0 when the lookup fails or the value is not an Integer.
   */
  @Override
  public int getPort(Object request) {
    int port = 0;
    try {
      port = (Integer) ReflectionUtility.invokeSimpleGetterRecursive(request, getPortGetter);
    } catch (ReflectionException e) {
      if (!e.isCached()) {
        logger.error("Error trying to retrieve Host", e);
      }
    } catch (ClassCastException e) {
      logger.debug("Failed to cast port to int", e);
    }
    return port;
  }

  /**
   * Derived from the Content-Length header: "Content-Length: 512" gives 512, and a missing or
   * empty header gives 0.
   */
  @Override
  public int getContentLength(Object request) {
    String contentLength = getHeader(request, "Content-Length");
    if (StringOperations.isEmpty(contentLength)) {
      return 0;
    } else {
      // A value that is not a valid int, or one above Integer.MAX_VALUE, gives -1.
      try {
        return Integer.parseInt(contentLength);
      } catch (NumberFormatException e) {
        return -1;
      }
    }
  }

  @Override
  public String getURI(Object request) {
    String uri = "";
    try {
      uri = (String) ReflectionUtility.invokeMethod(request, "uri");
    } catch (ReflectionException e) {
      if (!e.isCached()) {
        logger.error("Reflection Error trying to retrieve URI", e);
      }
    } catch (ClassCastException e) {
      logger.debug("Failed to cast uri to string", e);
    }
    return uri;
  }

  /**
   * Reads absoluteURI() rather than uri(); gives the empty string on failure.
   */
  @Override
  public String getURL(Object request) {
    String uri = "";
    try {
      uri = (String) ReflectionUtility.invokeMethod(request, "absoluteURI");
    } catch (ReflectionException e) {
      if (!e.isCached()) {
        logger.error("Reflection Error trying to retrieve URL", e);
      }
    } catch (ClassCastException e) {
      logger.debug("Failed to cast url to string", e);
    }
    return uri;
  }

  @Override
  public String getScheme(Object request) {
    String scheme = "";
    try {
      scheme = (String) ReflectionUtility.invokeMethod(request, "scheme");
    } catch (ReflectionException e) {
      if (!e.isCached()) {
        logger.error("Reflection Error trying to retrieve scheme", e);
      }
    } catch (ClassCastException e) {
      logger.debug("Failed to cast scheme to string", e);
    }
    return scheme;
  }

  @Override
  public String getSessionID(Object request) {
    return "";
  }

  @Override
  public String getUserPrincipal(Object request) {
    return "";
  }

  /**
   * Works in two steps: method() returns an object, and that object's name() gives the text, for
   * example "GET". A null request or any failure gives the empty string.
   */
  @Override
  public String getHTTPMethod(Object request) {
    if (request == null) {
      logger.debug("Request is null, cannot get method");
      return "";
    }
    try {
      Object httpMethod = ReflectionUtility.invokeMethod(request, "method");
      return (String) ReflectionUtility.invokeMethod(httpMethod, "name");
    } catch (ReflectionException e) {
      if (!e.isCached()) {
        logger.error("Failed to get method", e);
      }
    } catch (ClassCastException e) {
      logger.debug("Failed to cast http method name to string", e);
    }
    return "";
  }

  @Override
  public String getRemoteUser(Object request) {
    return "";
  }

  /**
   * Unlike getHost, a null request or a failed lookup gives null rather than the empty string, so
   * callers must handle null.
   */
  @Override
  public String getLocalAddr(Object request) {
    if (request == null) {
      logger.debug("Request is null, cannot get local address");
      return null;
    }
    try {
      return (String) ReflectionUtility.invokeSimpleGetterRecursive(request, getLocalAddrGtter);
    } catch (ReflectionException e) {
      if (!e.isCached()) {
        logger.error("Failed to get local address", e);
      }
    } catch (ClassCastException e) {
      logger.debug("Failed to cast local address to string", e);
    }
    return null;
  }

  /**
   * A null request, a failed lookup or a non-Integer value gives 0.
   */
  @Override
  public int getLocalPort(Object request) {
    if (request == null) {
      logger.debug("Request is null, cannot get local port");
      return 0;
    }

    try {
      return (Integer) ReflectionUtility.invokeSimpleGetterRecursive(request, getLocalPortGetter);
    } catch (ReflectionException e) {
      if (!e.isCached()) {
        logger.error("Failed to get local port", e);
      }
    } catch (ClassCastException e) {
      logger.debug("Failed to cast local port to int", e);
    }
    return 0;
  }

  @Override
  public String getRemoteAddr(Object request) {
    if (request == null) {
      logger.debug("Request is null, cannot get remote address");
      return null;
    }

    try {
      return (String) ReflectionUtility.invokeSimpleGetterRecursive(request, getRemoteAddrGetter);
    } catch (ReflectionException e) {
      if (!e.isCached()) {
        logger.error("Failed to get remote address", e);
      }
    } catch (ClassCastException e) {
      logger.debug("Failed to cast remote address to string", e);
    }
    return null;
  }

  @Override
  public int getRemotePort(Object request) {
    if (request == null) {
      logger.debug("Request is null, cannot get remote port");
      return 0;
    }

    try {
      return (Integer) ReflectionUtility.invokeSimpleGetterRecursive(request, getRemotePortGetter);
    } catch (ReflectionException e) {
      if (!e.isCached()) {
        logger.error("Failed to get remote port", e);
      }
    } catch (ClassCastException e) {
      logger.debug("Failed to cast remote port to int", e);
    }
    return 0;
  }

  /**
   * Returns path() as the path info. The context path and servlet path getters always return
   * empty, so the whole path shows up here.
   */
  @Override
  public String getPathInfo(Object request) {
    if (request == null) {
      logger.debug("Request is null, cannot get path info");
      return "";
    }
    try {
      return (String) ReflectionUtility.invokeMethod(request, "path");
    } catch (ReflectionException e) {
      if (!e.isCached()) {
        logger.error("Failed to get path info", e);
      }
    } catch (ClassCastException e) {
      logger.debug("Failed to cast path to string", e);
    }
    return "";
  }

  @Override
  public String getContextPath(Object request) {
    return "";
  }

  @Override
  public String getQueryString(Object request) {
    if (request == null) {
      logger.debug("Request is null, cannot get query");
      return "";
    }
    try {
      return (String) ReflectionUtility.invokeMethod(request, "query");
    } catch (ReflectionException e) {
      if (!e.isCached()) {
        logger.error("Failed to get query", e);
      }
    } catch (ClassCastException e) {
      logger.debug("Failed to cast query to string", e);
    }
    return "";
  }

  @Override
  public String getServletPath(Object request) {
    return "";
  }

  /**
   * Calls params(), then getAll(name) on the returned object, looked up with a single String
   * parameter. The list is copied into a new array of the same size. A null request or a failure
   * gives the shared empty array.
   */
  @Override
  public String[] getParameterValues(Object request, String name) {
    if (request == null) {
      logger.debug("Request is null, cannot get param names");
      return StringOperations.EMPTY_STRING_ARRAY;
    }
    try {
      Object multiMap = ReflectionUtility.invokeMethod(request, "params");
      List<String> values = (List<String>)
              ReflectionUtility.invokeMethod(multiMap, "getAll",
                      Types.STRING_CLASS_ARRAY, new Object[]{ name });
      return values.toArray(new String[0]);
    } catch (ReflectionException e) {
      if (!e.isCached()) {
        logger.error("Failed to get param names", e);
      }
    } catch (ClassCastException e) {
      logger.debug("Failed to cast param names to string list", e);
    }
    return StringOperations.EMPTY_STRING_ARRAY;
  }

  /**
   * The set from params().names() is returned as it is, without a copy.
   */
  @Override
  public Set<String> getParamNames(Object request) {
    if (request == null) {
      logger.debug("Request is null, cannot get param names");
      return Collections.emptySet();
    }
    try {
      return (Set<String>) ReflectionUtility.invokeSimpleGetterRecursive(request, getParamNamesGetter);
    } catch (ReflectionException e) {
      if (!e.isCached()) {
        logger.error("Failed to get param names", e);
      }
    } catch (ClassCastException e) {
      logger.debug("Failed to cast param names to string set", e);
    }
    return Collections.emptySet();
  }

  /**
   * Builds one entry per parameter name, each filled by a separate getParameterValues call. For
   * names a and b, params() is looked up three times: once for the names and once per name. A name
   * whose lookup fails maps to the empty array. If the names lookup fails, the result is an empty
   * mutable HashMap.
   */
  @Override
  public Map<String, String[]> getParamMap(Object request) {
    if (request == null) {
      logger.debug("Request is null, cannot get param map");
      return Collections.emptyMap();
    }
    Map<String, String[]> result = new HashMap<>();
    Set<String> names = getParamNames(request);
    for (String name : names) {
      result.put(name, getParameterValues(request, name));
    }
    return result;
  }

  /**
   * Parses the Cookie header with CookieUtility.decode and copies the decoded map's values into a
   * new list, so their order follows the map's iteration. A missing or empty header gives an empty
   * list.
   */
  @Override
  public List<RequestCookie> getCookies(Object request) {
    if (request == null) {
      logger.debug("Request is null, cannot get cookies");
      return Collections.emptyList();
    }

    String cookies = getHeader(request, "Cookie");
    if (StringOperations.isEmpty(cookies)) {
      return Collections.emptyList();
    }
    return new ArrayList<>(CookieUtility.decode(cookies).values());
  }

  /**
   * Returns one element per comma-separated part of the single header value, so "a, b" yields two
   * elements.
   */
  @Override
  public Enumeration<String> getHeaders(Object request, String headerName) {
    return Collections.enumeration(StringOperations.parseCommaSeparatedString(QuarkusUtils.INSTANCE.getHeader(request, headerName)));
  }

  @Override
  public String getHeader(Object request, String headerName) {
    return QuarkusUtils.INSTANCE.getHeader(request, headerName);
  }

  /**
   * Copies the header name set into a new ArrayList, so changing the returned list does not touch
   * the request.
   */
  @Override
  public List<String> getHeaderNames(Object request) {
    if (request == null) {
      logger.debug("Request is null, cannot get header names");
      return Collections.emptyList();
    }
    try {
      return new ArrayList<>((Set<String>)
              ReflectionUtility.invokeSimpleGetterRecursive(request, getHeaderNamesGetter));
    } catch (ReflectionException e) {
      if (!e.isCached()) {
        logger.error("Failed to get header names", e);
      }
    } catch (ClassCastException e) {
      logger.debug("Failed to cast header names to set", e);
    }
    return Collections.emptyList();
  }

  @Override
  public String getSessionObject(Object request, String sessionKey) {
    return "";
  }

  @Override
  public String getSessionObjectIfString(Object request, String sessionKey) {
    return "";
  }

  /**
   * Returns null, not an empty enumeration, so callers must check for null.
   */
  @Override
  public Enumeration<String> getAllSessionKeysAsEnum (Object request) {
    return null;
  }

  @Override
  public Map<String, String> getPostBackData(Object request) {
    return Collections.emptyMap();
  }

  /**
   * Ignores all arguments; getAttribute below returns the empty string whatever was passed here.
   */
  @Override
  public void setAttribute(Object requestObject, String name, Object value) {

  }

  @Override
  public String getAttribute(Object request, String attributeKey) {
    return "";
  }

}

/*
 * Reads an akka-http request by reflection, giving its URI parts, query parameters, method,
 * headers and cookies, and adds headers to a request. Most readers hand a dotted getter chain such
 * as getUri().host() to ReflectionUtility and pass the result through String.valueOf, so a null
 * result comes back as the text "null". Cookies and the Host fallback in createHTTPHost read from
 * getHeaderMap, which flattens the header sequence into a name-to-value map. decorateHeader builds
 * a RawHeader from a class loaded once and shared across instances, then appends it to the
 * request's headers.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.akkahttp;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IBasicRequestReflector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.HTTPHost;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.HttpHostUtil;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.RequestCookie;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.play.CookieUtility;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.util.ImmutableLists;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.agent.util.reflect.Types;
import com.fenvetra.ee.util.string.StringOperations;

import java.lang.ref.WeakReference;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class AkkaHttpReflectorUtils implements IBasicRequestReflector {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.scala.AkkaHttpReflectorUtils");

    private static final String RAW_HEADER = "akka.http.scaladsl.model.headers.RawHeader";
    private static final String HTTP_COOKIE = "akka.http.scaladsl.model.headers.HttpCookiePair$$anon$1";
    /**
     * Fixed chains for the correlation and trace headers; getHeader builds the same form per call
     * from any name.
     */
    private static final String CORRELATION_HEADER_GETTER_CHAIN = "getHeader(singularityheader).get().value()";
    private static final String TRACEPARENT_HEADER_GETTER_CHAIN = "getHeader(traceparent).get().value()";
    private static final String TRACESTATE_HEADER_GETTER_CHAIN = "getHeader(tracestate).get().value()";
    public static final String ERROR_GETTING_URI = "Error";
    private static final String HOST = "Host";
    private static final String HTTP = "http";
    /**
     * Shared by all instances and set on the first decorateHeader call; the weak reference does
     * not keep the class reachable.
     */
    private static WeakReference<Class<?>> rawHeaderClass;

    @Inject
    public AkkaHttpReflectorUtils() {
    }

    /**
     * Path only, without scheme, host or query, unlike getUrl, which returns the whole URI.
     */
    public String getUri(IADLogger logger, Object httpRequest) {
        return String.valueOf(ReflectionUtility.invokeSimpleGetterRecursiveWithString(httpRequest, "getUri().path()"));
    }

    public String getUrl(IADLogger logger, Object httpRequest) {
        return String.valueOf(ReflectionUtility.invokeSimpleGetterRecursiveWithString(httpRequest, "getUri()"));
    }

    public String getHost(IADLogger logger, Object httpRequest) {
        return String.valueOf(ReflectionUtility.invokeSimpleGetterRecursiveWithString(httpRequest, "getUri().host()"));
    }

    /**
     * Any failure is logged and gives -1, whether the port is null (its toString throws) or its
     * text is not a number.
     */
    public int getPort(IADLogger logger, Object httpRequest) {
        try {
            return Integer.parseInt(ReflectionUtility.invokeSimpleGetterRecursiveWithString(httpRequest, "getUri().port()").toString());
        } catch (Exception e) {
            logger.warn("Error getting port " + e.getMessage(), e.getCause());
        }
            return -1;
    }

    protected String getQuery(IADLogger logger, Object httpRequest) {
        return String.valueOf(ReflectionUtility.invokeSimpleGetterRecursiveWithString(httpRequest, "getUri().query()"));
    }

    /**
     * Uses the query's getAll(String) to fetch every value given for one name. Returns null when
     * there is no query object or the call fails; failures marked as cached are not logged again.
     */
    @SuppressWarnings("unchecked")
    protected String[] getParameterValues(IADLogger logger, Object httpRequest, String value) {
        Object query = ReflectionUtility.invokeSimpleGetterRecursiveWithString(httpRequest, "getUri().query()");
        if (query == null) {
            return null;
        }

        Class[] types = Types.STRING_CLASS_ARRAY;
        Object[] values = new Object[] {value};
        try {
            List<String> vals = (List<String>) ReflectionUtility.invokeMethod(query, "getAll", types, values);
            String[] paramValues = vals.toArray(new String[vals.size()]);
            return paramValues;
        } catch (ReflectionException e) {
            if (!e.isCached()) {
                logger.warn("Error fetching parameter values " + e.getMessage(), e.getCause());
            }
            return null;
        }
    }

    @SuppressWarnings("unchecked")
    protected Set<String> getParameterNames(IADLogger logger, Object httpRequest) {
        Object query = ReflectionUtility.invokeSimpleGetterRecursiveWithString(httpRequest, "getUri().query()");
        if (query == null) {
            return null;
        }

        Map<String, String> nameVsValue = (Map) ReflectionUtility.call(logger, query, "toMap");
        Set<String> paramValuesSet = nameVsValue.keySet();

        return paramValuesSet;
    }

    public String getScheme(IADLogger logger, Object httpRequest) {
        return String.valueOf(ReflectionUtility.invokeSimpleGetterRecursiveWithString(httpRequest, "getUri().scheme()"));
    }

    /**
     * Reads the Cookie header through getHeaderMap, so the name must match exactly. Commas become
     * semicolons before decoding, e.g. "a=1, b=2" becomes "a=1; b=2". A missing or empty header,
     * or a null decode result, gives an empty list, never null.
     */
    protected List<RequestCookie> getCookies(IADLogger logger, Object httpRequest) {
        Map<String, RequestCookie> cookieMap = null;
        String cookieString = getHeaderMap(logger, httpRequest).get("Cookie");
        if (!StringOperations.isEmpty(cookieString)) {
            cookieString = cookieString.replace(',', ';');
            cookieMap = CookieUtility.decode(cookieString);
        }
        if (cookieMap != null) {
            return new ArrayList<>(cookieMap.values());
        }
        return Collections.emptyList();
    }

    protected String getMethod(IADLogger logger, Object httpRequest) {
        return String.valueOf(ReflectionUtility.invokeSimpleGetterRecursiveWithString(httpRequest, "method.value"));
    }

    /**
     * Builds a new HashMap from each header's name() and value(), so lookups are case-sensitive
     * and a repeated name keeps its last value. A null header array gives an empty map.
     */
    protected Map<String, String> getHeaderMap(IADLogger logger, Object httpRequest) {
        Map<String, String> headerValuesMap = new HashMap<>();

        Object[] headers = (Object[]) ReflectionUtility.invokeSimpleGetterRecursiveWithString(httpRequest, "getHeaders().toArray()");
        if (headers == null) {
            return headerValuesMap;
        }
        for (int i = 0; i < headers.length; i++) {
            Object header = headers[i];
            String name = (String) ReflectionUtility.call(logger, header, "name");
            String value = (String) ReflectionUtility.call(logger, header, "value");
            headerValuesMap.put(name, value);
        }
        return headerValuesMap;
    }

    @Override
    public String getHeader(Object httpRequest, String headerName) {
        String getter = "getHeader(" + headerName + ").get().value()";
        return ((String) ReflectionUtility.invokeSimpleGetterRecursiveWithString(httpRequest, getter));
    }

    public String getCorrelationHeader2(Object httpRequest) {
        return ((String) ReflectionUtility.invokeSimpleGetterRecursiveWithString(httpRequest, CORRELATION_HEADER_GETTER_CHAIN));
    }

    public String getTraceparentHeader(Object httpRequest) {
        return ((String) ReflectionUtility.invokeSimpleGetterRecursiveWithString(httpRequest, TRACEPARENT_HEADER_GETTER_CHAIN));
    }

    public String getTracestateHeader(Object httpRequest) {
        return ((String) ReflectionUtility.invokeSimpleGetterRecursiveWithString(httpRequest, TRACESTATE_HEADER_GETTER_CHAIN));
    }

    public HTTPHost createHTTPHost(IADLogger logger, Object httpRequest) {
        String stringURI = getUrl(logger, httpRequest);
        if (stringURI == null) {
            if (logger.isDebugEnabled()) {
                logger.error("Error fetching URI: URI obtained from request object is null");
            }
            return null;
        }
        try {
            if (!stringURI.startsWith(HTTP)) {
                stringURI = getUriWithHostAndPort(logger, httpRequest, stringURI);
            }
            if (!StringOperations.isNotEmpty(stringURI)){
                return null;
            }

            URI uri = new URI(stringURI);
            return HttpHostUtil.httpHostConstructor(uri);
        } catch (URISyntaxException e) {
            logger.debugParams("Error fetching URI: ", new Object[]{e});
        }

        return null;
    }

    /**
     * Covers the case where a client sends a relative URI without a host, such as {@code GET /url}.
     * The absolute URI is then built from the {@code Host} header, e.g. {@code Host=localhost:8080}.
     * Returns null if no such header is present.
     */
    private String getUriWithHostAndPort(IADLogger logger, Object httpRequest, String stringURI) {
        Map<String, String> headerValues = getHeaderMap(logger, httpRequest);

        String hostPort = headerValues.get(HOST);
        if (StringOperations.isNotEmpty(hostPort)) {
            // The scheme is always http here, and the header's host:port text is copied in as it
            // stands.
            StringBuilder stringBuilder = new StringBuilder(HTTP).append("://").append(hostPort).append(stringURI);
            String newUri = stringBuilder.toString();
            logger.traceParams("Generated new uri {}", new Object[]{newUri});
            return newUri;
        }
        logger.debug("Unable to generate new uri");
        return null;
    }

    protected Object extractHttpRequestFromPoolSlot(IADLogger logger, Object poolSlotObject) {
        // Walks from the slot through its outer instance to the first entry of its in-flight
        // requests and returns that entry's request.
        return ReflectionUtility.invokeSimpleGetterRecursiveWithString(poolSlotObject, "$outer.akka$http$impl$engine$client$PoolSlot$SlotProcessor$$anon$$inflightRequests.getFirst().request");
    }

    protected Object extractHttpRequestFromHostConnection(IADLogger logger, Object poolSlotObject) {
        return ReflectionUtility.invokeSimpleGetterRecursiveWithString(poolSlotObject, "_slot.state().ongoingRequest.request");
    }

    /**
     * Any Throwable, not only reflection errors, is logged and gives null.
     */
    protected Object extractHttpRequestFromCtx(IADLogger logger, Object ctx) {
       try {
           return ReflectionUtility.call(logger, ctx, "request");
       } catch (Throwable t){
           logger.error("Error occurred while attempting to extract request object", t);
           return null;
       }
    }

    /**
     * Returns the method object itself, not its name as getMethod does; failures are logged and
     * give null.
     */
    protected Object extractHttpMethodObject(IADLogger logger, Object httpRequest) {
        try {
            return ReflectionUtility.call(logger, httpRequest, "method");
        } catch (Throwable t){
            logger.error("Error occurred while attempting to extract http-method object", t);
            return null;
        }
    }

    /**
     * Adds one header in place. RawHeader is built with its (String, String) constructor, name
     * first. Vector headers are replaced by a new Vector written back into the request; any other
     * collection goes to ImmutableLists.append. Every failure, including a missing RawHeader
     * class, is only logged, so callers never see an exception and the header may simply be
     * absent.
     */
    protected void decorateHeader(IADLogger logger, Object httpRequest, String headerName, String header) {
        try {
            Object headers = ReflectionUtility.call(logger, httpRequest, "headers");
            if (headers == null) {
                logger.error("Could not retrieve headers from request. Not adding correlation Header");
                return;
            }
            if (rawHeaderClass == null) {
                initializeRawHeaderClass();
            }
            Class [] types = Types.STRING_STRING_CLASS_ARRAY;
            Object [] values = new Object[]{headerName, header};

            Object newRawHeader = ReflectionUtility.newInstance(rawHeaderClass.get(), types, values);

            if (StringOperations.eqOrNull("scala.collection.immutable.Vector", headers.getClass().getName())) {
                decorateVector(httpRequest, newRawHeader, headers);
                return;
            }

            ImmutableLists.append(logger, headers, newRawHeader);
        } catch (Throwable t) {
            logger.error("Error occurred while attempting to decorate header with name " + headerName, t);
        }
    }

    /**
     * Throws ReflectionException instead of logging it; decorateHeader catches it.
     */
    protected void decorateVector(Object httpRequest, Object newRawHeader, Object headers) throws ReflectionException {
        // vector requires to be set back since it is immutable
        Object vector;
        vector = ReflectionUtility.invokeMethod(headers, "appendBack", Types.OBJECT_CLASS_ARRAY, new Object[]{newRawHeader});
        ReflectionUtility.setFinalField(httpRequest, "headers", vector, false);
    }

    /**
     * Loads RawHeader through the calling thread's context class loader, so that loader must see
     * akka-http on the first decorateHeader call. With initialize false, this lookup does not run
     * static initializers. The second null check under the lock stops two threads that both saw
     * null from loading the class twice. ClassNotFoundException reaches decorateHeader, which logs
     * it.
     */
    private synchronized void initializeRawHeaderClass() throws ClassNotFoundException {
        if (rawHeaderClass == null) {
            boolean initialize = false;
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            rawHeaderClass = new WeakReference<>(Class.forName(RAW_HEADER, initialize, loader));
        }
    }
}

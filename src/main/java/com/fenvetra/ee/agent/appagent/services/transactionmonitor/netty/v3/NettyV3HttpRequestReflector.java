/*
 * Reads request details from Netty 3 HTTP message objects by reflection, so the agent needs no
 * compile-time link to those classes. Most lookups are getter-chain strings handed to
 * ReflectionUtility. Header reads try a message.getHeader(name) chain first and fall back to a
 * message.headers().get(name) chain when the first yields null. Host, port, URI, cookies, header
 * maps and trace-context headers are built this way for the inherited request-reflector logic,
 * while addHeader writes a header back through the message's headers object. The shared state is
 * the static cached HttpMessage class and the injected NettyUtils used for header maps.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v3;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CorrelationHeaders;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.HTTPHost;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.RequestCookie;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.ANettyHttpRequestReflector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.NettyUtils;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.play.CookieUtility;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

import java.lang.ref.WeakReference;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class NettyV3HttpRequestReflector extends ANettyHttpRequestReflector {
    /**
     * Static logger returned by getLogger and used by getHeaderNames, which has no logger
     * parameter of its own.
     */
    private static IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.NettyV3HttpRequestReflector");
    protected static final String COOKIE_KEY = "Cookie";
    /**
     * HttpMessage class resolved by addHeader and shared by every instance; it is held weakly, so
     * this field alone does not keep that class or its loader reachable.
     */
    private static WeakReference<Class<?>> httpMessageClass;
    /**
     * Getter chain used by getRequestHeaderAtResponseHandlePre25 to reach the headers object of
     * the event's message.
     */
    public static final String MESSAGE_HEADER_GETTER_CHAIN = "message.headers";
    private final NettyUtils nettyUtils;

    @Inject
    public NettyV3HttpRequestReflector(NettyUtils nettyUtils) {
        this.nettyUtils = nettyUtils;
    }

    @Override
    public String getServletName(Object invokedObject) {
        return "PlayFramework";
    }

    /**
     * Builds an HTTPHost from the remoteAddress field of invokedObject and the URI of httpRequest.
     * For a request URI of /orders?id=7 with isSSL true, the result carries https, the remote host
     * and port, path /orders and query id=7. It returns null when a reflective read fails.
     */
    public HTTPHost getHostAndPortInfo(IADLogger logger, Object invokedObject, Object httpRequest, boolean isSSL) {
        try {
            Object remoteAddress = ReflectionUtility.getField(invokedObject, "remoteAddress", true);
            String protocol = isSSL ? "https" : "http";
            // Fallbacks kept when the remoteAddress field is null: host unknownhost and port 0.
            String hostName = "unknownhost";
            int port = 0;
            if (remoteAddress != null) {
                hostName = (String) ReflectionUtility.invokeSimpleGetter(remoteAddress, "getHostName");
                port = ((Integer) ReflectionUtility.invokeSimpleGetter(remoteAddress, "getPort")).intValue();
            } else {
                logger.debug("Remote Address is null while returning host and port info.");
            }
            // A missing or unparsable URI leaves path and query null, while the protocol, host and
            // port are still returned.
            URI uri = getUriFromRequest(logger, httpRequest);
            String path = null;
            String query = null;
            if (uri != null) {
                path = uri.getPath();
                query = uri.getQuery();
            }
            return new HTTPHost(protocol, hostName, port, path, query);
        } catch (ReflectionException e) {
            // Logs only when isCached() is false; both branches return null.
            if (!e.isCached()) {
                logger.warn("Error getting remote address" + e.getMessage(), e.getCause());
                return null;
            }
            return null;
        }
    }

    /**
     * Calls getUri() directly on the request object rather than on an event's message, then parses
     * the result. A malformed string is logged at error level and gives null.
     */
    private URI getUriFromRequest(IADLogger logger, Object httpRequest) {
        try {
            String getterChain = "getUri()";
            String stringURI = getterChain(httpRequest, "getUri()");
            if (stringURI == null) {
                return null;
            }
            return new URI(stringURI);
        } catch (URISyntaxException uriex) {
            logger.error("Error in getting URI from netty request", uriex);
            return null;
        }
    }

    /**
     * Adds a header by invoking addHeader(HttpMessage, String, Object) on the object held in the
     * request's headers field, passing the request itself as the first argument. A null request or
     * a null headers field only logs at debug and returns.
     */
    void addHeader(IADLogger logger, Object request, String headerName, String header) {
        if (request == null) {
            logger.debug("Request was null");
            return;
        }
        try {
            Object headers = ReflectionUtility.getField(request, "headers", true);
            if (headers == null) {
                logger.debug("Headers object was null");
                return;
            }
            // The class is looked up with the request's class loader and without initialization.
            // Once cached, it is reused for later requests whatever loader they come from.
            ClassLoader classLoader = request.getClass().getClassLoader();
            if (httpMessageClass == null) {
                httpMessageClass = new WeakReference<>(Class.forName("org.jboss.netty.handler.codec.http.HttpMessage", false, classLoader));
            }
            Class[] paramTypes = {httpMessageClass.get(), String.class, Object.class};
            Object[] paramValues = {request, headerName, header};
            ReflectionUtility.invokeMethod(headers, "addHeader", paramTypes, paramValues);
        } catch (ReflectionException e) {
            if (!e.isCached()) {
                logger.error("Error occurred in decorating request object", e);
            }
        } catch (ClassNotFoundException e) {
            logger.error("Error occurred in decorating request object", e);
        }
    }

    @Override
    public String getURI(Object request) {
        // Unlike getUriFromRequest, this takes an event-like object and reads the URI from its
        // message.
        String getterChain = "message.getUri()";
        return getterChain(request, "message.getUri()");
    }

    @Override
    public String getHTTPMethod(Object request) {
        return "GET";
    }

    @Override
    protected Map<String, RequestCookie> fetchCookies(IADLogger logger, Object request) {
        // The raw Cookie header string is read through the message's headers. A null value is only
        // logged and is still handed to CookieUtility.decode.
        String cookies = (String) ReflectionUtility.invokeSimpleGetterRecursiveWithString(request, "message.headers.get(Cookie)");
        if (cookies == null) {
            logger.debug("Encountered null message.headers.get(Cookie) while fetching cookie");
        }
        Map<String, RequestCookie> decodedCookies = CookieUtility.decode(cookies);
        // Debug output joins every cookie as CookieKey=name;value###, for example
        // CookieKey=a;<value of a>###CookieKey=b;<value of b>###.
        if (logger.isDebugEnabled() && decodedCookies != null && 0 < decodedCookies.size()) {
            StringBuilder sb = new StringBuilder();
            for (String name : decodedCookies.keySet()) {
                sb.append("CookieKey=").append(name).append(";").append(decodedCookies.get(name)).append("###");
            }
            logger.debug(sb.toString());
        }
        return decodedCookies;
    }

    public Object getRequestHeaderAtResponseHandlePre25(IADLogger logger, Object request) {
        // The looked-up headers object may be null; it is logged at debug together with the
        // request either way.
        Object requestHeader = ReflectionUtility.getSimpleGetterChainWithoutExceptionAndLogsRecursive(request, MESSAGE_HEADER_GETTER_CHAIN);
        logger.debugParams("request object is {} and NettyHeaders is {}", new Object[]{request, requestHeader});
        return requestHeader;
    }

    @Override
    public String getHeader(Object messageEvent, String headerName) {
        // Uses the message.headers().get(name) chain only when message.getHeader(name) yields
        // null. A header absent under both chains gives null.
        String value = getHeaderForVersion37(messageEvent, headerName);
        if (value == null) {
            value = getHeaderForVersion38(messageEvent, headerName);
        }
        return value;
    }

    @Override
    public List<String> getHeaderNames(Object request) {
        // Names come from a HashMap, so their order does not follow the order in the request.
        return new ArrayList<>(getHeaderMap(logger, request).keySet());
    }

    public CorrelationHeaders getHttpCorrelation(IADLogger logger, Object messageEvent) {
        CorrelationHeaders headers = getHttpCorrelation(messageEvent);
        // Headers come from the inherited one-argument overload. A null singularity header only
        // triggers a warning, and the object is still returned.
        if (headers.getSingularityHeader() == null) {
            logger.warn("Error getting correlation header.Could not retrieve message.getHeader or message.headers().getin netty's org.jboss.netty.handler.codec.http.DefaultHttpRequest version");
        }
        return headers;
    }

    @Override
    protected String getTraceparentHeader(IADLogger logger, Object messageEvent) {
        // Same two-step lookup as getHeader, with a debug message when neither chain finds the
        // header.
        String traceparentHeader = getTraceparentHeaderForVersion37(messageEvent);
        if (traceparentHeader == null) {
            traceparentHeader = getTraceparentHeaderForVersion38(messageEvent);
            if (traceparentHeader == null) {
                logger.debug("No traceparent header available");
            }
        }
        return traceparentHeader;
    }

    @Override
    protected String getTracestateHeader(IADLogger logger, Object messageEvent) {
        // Same lookup as getTraceparentHeader, applied to the tracestate header.
        String tracestateHeader = getTracestateHeaderForVersion37(messageEvent);
        if (tracestateHeader == null) {
            tracestateHeader = getTracestateHeaderForVersion38(messageEvent);
            if (tracestateHeader == null) {
                logger.debug("No tracestate header available");
            }
        }
        return tracestateHeader;
    }

    private String getTraceparentHeaderForVersion37(Object messageEvent) {
        return getHeaderForVersion37(messageEvent, "traceparent");
    }

    private String getTraceparentHeaderForVersion38(Object messageEvent) {
        return getHeaderForVersion38(messageEvent, "traceparent");
    }

    private String getTracestateHeaderForVersion37(Object messageEvent) {
        return getHeaderForVersion37(messageEvent, "tracestate");
    }

    private String getTracestateHeaderForVersion38(Object messageEvent) {
        return getHeaderForVersion38(messageEvent, "tracestate");
    }

    private String getHeaderForVersion37(Object messageEvent, String headerName) {
        // For headerName traceparent the chain becomes message.getHeader(traceparent); the name is
        // inserted without quotes.
        String headerGetterChainV37 = new StringBuilder("message.getHeader(").append(headerName).append(")").toString();
        return (String) ReflectionUtility.getSimpleGetterChainWithoutExceptionAndLogsRecursive(messageEvent, headerGetterChainV37);
    }

    private String getHeaderForVersion38(Object messageEvent, String headerName) {
        // For headerName tracestate the chain becomes message.headers().get(tracestate).
        String headerGetterChainV38 = new StringBuilder("message.headers().get(").append(headerName).append(")").toString();
        return (String) ReflectionUtility.getSimpleGetterChainWithoutExceptionAndLogsRecursive(messageEvent, headerGetterChainV38);
    }

    public Map<String, String> getHeaderMap(IADLogger logger, Object messageEvent) {
        Map<String, String> headerValuesMap = new HashMap<>();
        // The first pass uses the getHeaderNames/getHeaders chains. The
        // headers().names()/headers().getAll pass runs only when the first pass filled nothing, so
        // a request with no headers at all runs both passes and logs the warning.
        this.nettyUtils.populateHeaders(headerValuesMap, messageEvent, "message.getHeaderNames()", "message.getHeaders");
        if (headerValuesMap.isEmpty()) {
            this.nettyUtils.populateHeaders(headerValuesMap, messageEvent, "message.headers().names()", "message.headers().getAll");
            if (headerValuesMap.isEmpty()) {
                logger.warn("Could not retrieve message.getHeaderNames and message.getHeaders or  message.headers().names and message.headers.getAll in this version of netty's org.jboss.netty.handler.codec.http.DefaultHttpRequest");
            }
        }
        return headerValuesMap;
    }

    private String getterChain(Object object, String getterChain) {
        // The chain result is cast to String, so a chain must end in a getter that returns a
        // String or null.
        return (String) ReflectionUtility.invokeSimpleGetterRecursiveWithString(object, getterChain);
    }

    @Override
    protected IADLogger getLogger() {
        return logger;
    }
}

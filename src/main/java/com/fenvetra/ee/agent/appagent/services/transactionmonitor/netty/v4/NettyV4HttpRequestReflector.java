/*
 * Reads Netty 4 HTTP requests and channels by reflection for the transaction monitor. It covers
 * headers, cookies, method, URI, content length, scheme, correlation and trace headers, and it can
 * also set a header. Accessor names that differ between Netty 4 releases come from NettyV4Version.
 * Address helpers pull socket addresses off a channel and derive host and port, preferring the
 * Host header and falling back to a reverse DNS cache. The two createHttpHost variants combine
 * these into an HTTPHost. Failures are logged at debug and turned into null, an empty string, 0,
 * -1 or an empty list instead of exceptions.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CorrelationHeaders;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.HTTPHost;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.RequestCookie;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.ANettyHttpRequestReflector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.play.CookieUtility;
import com.fenvetra.ee.agent.util.dns.IReverseDnsCache;
import com.fenvetra.ee.agent.util.dns.ReverseDnsCacheManager;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.agent.util.reflect.Types;
import com.fenvetra.ee.util.string.StringOperations;

import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class NettyV4HttpRequestReflector extends ANettyHttpRequestReflector {

    private static final IADLogger logger = ADLoggerFactory.getLogger(
            "com.fenvetra.tm.netty.v4." + NettyV4HttpRequestReflector.class.getSimpleName());
    /**
     * Returned in place of a method or URI that could not be read.
     */
    private static final String EMPTY_STRING = "";
    private final TransactionMonitor transactionMonitor;
    private final NettyV4Utils nettyV4Utils;
    private final NettyV4Version nettyV4Version;
    private final IReverseDnsCache reverseDnsCache;

    @Inject
    public NettyV4HttpRequestReflector(TransactionMonitoringService tms,
                                  NettyV4Utils nettyV4Utils,
                                  NettyV4Version nettyV4Version,
                                  ReverseDnsCacheManager reverseDnsCacheManager) {
        // The monitor is fetched once here and later used only to look up the scheme.
        this.transactionMonitor = tms.getTransactionMonitorInstance();
        this.nettyV4Utils = nettyV4Utils;
        this.nettyV4Version = nettyV4Version;
        this.reverseDnsCache = reverseDnsCacheManager.getReverseDnsCache();
    }

    @Override
    public int getContentLength(Object request) {
        if (request != null) {
            // getHeader also falls back to a cookie of the same name. A missing header makes
            // parseInt throw NumberFormatException, so "42" gives 42 while an absent or
            // non-numeric value gives 0.
            String contentLength = getHeader(request, "content-length");
            try {
                return Integer.parseInt(contentLength);
            } catch (NumberFormatException e) {
                logger.debug("Unable to get Content-Length");
            }
        } else {
            logger.debug("Unable to get Content-Length as request is null.");
        }
        return 0;
    }

    @Override
    public String getHTTPMethod(Object request) {
        if (request != null) {
            // The accessor name comes from NettyV4Version, so the same code serves Netty 4
            // releases whose HttpMethod accessor is named differently.
            Object httpMethod = nettyV4Utils.invokeMethod(request, "HttpMethod", nettyV4Version.getHttpMethodName(),
                    logger);
            if (httpMethod != null) {
                // The method's text is read through its name getter, giving "" if that getter
                // yields null.
                return getHttpMethodName(httpMethod);
            }
        }
        logger.debug("Unable to retrieve HttpMethod from request.");
        return EMPTY_STRING;
    }

    /**
     * Overload that logs through the caller's logger. A null request yields
     * CorrelationHeaders.EMPTY, and a missing singularity header is only logged, never rejected.
     */
    public CorrelationHeaders getHttpCorrelation(IADLogger logger, Object request) {
        if (request == null) {
            logger.debug("Returning as request is null.");
            return CorrelationHeaders.EMPTY;
        }

        CorrelationHeaders correlationHeaders = getHttpCorrelation(request);
        if (correlationHeaders.getSingularityHeader() == null) {
            logger.debug("Correlation header is null");
        }
        return correlationHeaders;
    }

    @Override
    public String getTraceparentHeader(IADLogger logger, Object request) {
        if (request == null) {
            logger.debug("Returning as request is null.");
            return null;
        }

        // Goes through getHeader, so a cookie named traceparent is used when the header is absent;
        // the same applies to tracestate below.
        String traceparentHeader = getHeader(request, "traceparent");
        if (traceparentHeader == null) {
            logger.debug("Traceparent header is null");
        }
        return traceparentHeader;
    }

    @Override
    public String getTracestateHeader(IADLogger logger, Object request) {
        if (request == null) {
            logger.debug("Returning as request is null.");
            return null;
        }

        String tracestateHeader = getHeader(request, "tracestate");
        if (tracestateHeader == null) {
            logger.debug("Tracestate header is null");
        }
        return tracestateHeader;
    }

    @Override
    public String getURI(Object request) {
        if (request != null) {
            // A null result from the version-specific accessor falls through to the empty string.
            Object uri = nettyV4Utils.invokeMethod(request, "uri", nettyV4Version.getUriMethodName(), logger);
            if (uri != null) {
                return uri.toString();
            }
        }
        logger.debug("Unable to retrieve URI from request.");
        return EMPTY_STRING;
    }

    @Override
    protected Map<String, RequestCookie> fetchCookies(IADLogger logger, Object request) {
        // Cookie fallback is off here because getHeaderWithCookieLookup with lookup on calls
        // fetchCookies, and turning it on would recurse without end.
        String cookies = getHeaderWithCookieLookup(request, "cookie", false);
        Map<String, RequestCookie> decodedCookies = CookieUtility.decode(cookies);
        // Only cookie names are logged, joined with "###", never their values.
        if (decodedCookies.size() > 0 && logger.isDebugEnabled()) {
            StringBuilder sb = new StringBuilder();
            for (String name : decodedCookies.keySet()) {
                sb.append("CookieKey=").append(name).append("###");
            }
            logger.debug(sb.toString());
        }
        return decodedCookies;
    }

    @Override
    public String getScheme(Object request) {
        if (request != null) {
            // The scheme is read from correlation info stored against this request object; if none
            // is found, the method defaults to "http".
            Object retVal = transactionMonitor.lookupObjectAcrossThreadsCorrelationInfo(request);
            if (retVal != null) {
                return (String) retVal;
            }
        }
        logger.debug("Unable to retrieve the scheme.");
        return "http";
    }

    /**
     * Returns channel object from ChannelHandlerContext object using reflection.
     */
    protected Object getChannel(Object ctx) {
        if (ctx == null) {
            logger.debug("ChannelHandlerContext object is null.");
            return null;
        }

        return nettyV4Utils.getChannelFromCtx(logger, ctx);
    }

    /**
     * Returns localAddrInfo object from Channel class by using reflection.
     */
    protected Object getLocalAddressInfo(Object channel) {
        // Calls localAddress() on the channel; the utility reports failure as null, which the port
        // and host helpers then turn into -1 and "".
        return nettyV4Utils.invokeMethod(channel, "localAddressInfo", "localAddress", logger);
    }

    /**
     * Returns remoteAddrInfo object from Channel class by using reflection.
     */
    protected Object getRemoteAddressInfo(Object channel) {
        return nettyV4Utils.invokeMethod(channel, "remoteAddressInfo", "remoteAddress", logger);
    }

    /**
     * Retrieves host info from remoteAddrInfo by resolving hostAddress to host name.
     */
    protected String getHostInfoByReverseDns(Object addrInfo) {
        String hostInfo = null;

        // A null or non-InetSocketAddress value skips the lookup and ends as the empty string.
        if (addrInfo instanceof InetSocketAddress) {
            InetSocketAddress addrInstance = (InetSocketAddress) addrInfo;
            // getAddress() returns null for an unresolved socket address, which leaves address null
            // here.
            String address = addrInstance.getAddress() != null ? addrInstance.getAddress().getHostAddress() : null;
            if (address != null) {
                hostInfo = reverseDnsCache.getHostName(address);
            } else if (logger.isDebugEnabled()) {
                logger.debugParams("Unable to retrieve address: {}.", new Object[] { addrInfo });
            }
        } else if (logger.isDebugEnabled()) {
            logger.debugParams("Unable to retrieve hostname, unknown class: {}.", new Object[] { addrInfo });
        }

        logger.debugParams("Resolved host info: {}.", new Object[] { hostInfo });
        // Never returns null: a null or empty host name becomes "".
        return StringOperations.defaultIfEmpty(hostInfo, EMPTY_STRING);
    }

    /**
     * Retrieves host info from the host HTTP header.
     */
    protected String getHostInfoFromHttpHeader(Object httpRequest) {
        if (httpRequest == null) {
            return null;
        }

        // Cookie fallback is off, so only a real Host header counts. "example.com:8443" is cut at
        // the first colon to "example.com", and a value with no colon is returned whole.
        final String hostPort = getHeaderWithCookieLookup(httpRequest, "host", false);
        if (hostPort != null) {
            final int colonIndex = hostPort.indexOf(':');
            if (colonIndex != -1) {
                return hostPort.substring(0, colonIndex);
            }
            return hostPort;
        }

        return null;
    }

    /**
     * Retrieves host info from:
     * 1. The HTTP request host header
     * 2. The reverse dns lookup.
     */
    protected String getHostInfo(Object httpRequest, Object addrInfo) {
        final String hostInfo = getHostInfoFromHttpHeader(httpRequest);
        // An empty or absent Host header falls through to reverse DNS of the given address.
        if (StringOperations.isNotEmpty(hostInfo)) {
            logger.debugParams("Retrieved host info from HTTP header: {}.", new Object[] { hostInfo });
            return hostInfo;
        }

        return getHostInfoByReverseDns(addrInfo);
    }

    /**
     * Returns port information from localAddrInfo or remoteAddrInfo by using reflection.
     * It's an integer value.
     */
    protected int getPortInfo(Object addrInfo) {
        Object portInfo = null;
        if (addrInfo != null) {
            // The port is read by walking the address's holder field and calling getPort on it; a
            // null address or failed walk yields -1.
            portInfo = ReflectionUtility.invokeSimpleGetterRecursiveWithString(addrInfo, "holder.getPort()");
            if (portInfo == null) {
                logger.debug("Unable to retrieve port info.");
            }
        } else {
            logger.debug("Unable to retrieve port info as addrInfo is null.");
        }
        return (portInfo != null) ? (Integer) portInfo : -1;
    }

    public void addHeader(Object request, String headerName, String header) {
        Object headers = null;
        try {
            // Here the headers object is fetched with invokeMethod, unlike getHeadersObject below;
            // a failure or null result means no header is set.
            headers = ReflectionUtility.<Object> invokeMethod(request, "headers");
        } catch (ReflectionException e) {
            // Only failures not flagged as cached are logged.
            if (!e.isCached()) {
                logger.debug("Unable to retrieve headers.", e);
            }
        }
        if (headers == null) {
            logger.debug("Unable to add header as request headers object is null.");
            return;
        }

        try {
            // Calls the two-argument set overload chosen by Types.STRING_OBJECT_CLASS_ARRAY, which
            // in Netty's HttpHeaders replaces any existing values for the name.
            ReflectionUtility.invokeMethod(headers, "set", Types.STRING_OBJECT_CLASS_ARRAY,
                    new Object[] { headerName, header });
        } catch (ReflectionException e) {
            if (!e.isCached()) {
                logger.debug("Unable to add header with name " + headerName, e);
            }
        }
    }

    /**
     * Host comes from reverse DNS only, whereas createHttpHostForNetty first tries the request's
     * Host header.
     */
    public HTTPHost createHttpHost(boolean isSsl, Object channel, String stringUri) {
        Object remoteAddrInfo = getRemoteAddressInfo(channel);
        String remoteAddr = getHostInfoByReverseDns(remoteAddrInfo);
        int remotePort = getPortInfo(remoteAddrInfo);
        return createHttpHostInternal(isSsl, stringUri, remotePort, remoteAddr);
    }

    public HTTPHost createHttpHostForNetty(boolean isSsl, Object channel, String stringUri, Object httpRequest) {
        final Object remoteAddrInfo = getRemoteAddressInfo(channel);
        final String remoteAddr = getHostInfo(httpRequest, remoteAddrInfo);
        final int remotePort = getPortInfo(remoteAddrInfo);
        return createHttpHostInternal(isSsl, stringUri, remotePort, remoteAddr);
    }

    private HTTPHost createHttpHostInternal(boolean isSsl, String stringUri, int remotePort, String host) {
        String scheme = isSsl ? "https" : "http";
        // On a parse failure the URI is null, so path and query stay null. "/api/items?id=7" gives
        // path "/api/items" and query "id=7".
        URI uri = createURI(stringUri);
        String path = null;
        String query = null;
        if (uri != null) {
            path = uri.getPath();
            query = uri.getQuery();
        } else {
            logger.debug("Unable to retrieve path and query info from URI as URI is null.");
        }

        return new HTTPHost(scheme, host, remotePort, path, query);
    }

    private URI createURI(String uri) {
        try {
            return new URI(uri);
        } catch (URISyntaxException e) {
            logger.debug("Error in creating URI.", e);
        }
        return null;
    }

    private String getHttpMethodName(Object httpMethod) {
        Object httpMethodName = ReflectionUtility.invokeSimpleGetterRecursiveWithString(httpMethod, "name");
        return (httpMethodName == null) ? EMPTY_STRING : httpMethodName.toString();
    }

    @Override
    public String getHeader(Object request, String headerName) {
        return getHeaderWithCookieLookup(request, headerName, true);
    }

    /**
     * Returns the value of the named request header, falling back to a cookie of that name when
     * cookieLookup is set, or null if neither exists.
     */
    private String getHeaderWithCookieLookup(Object request, String headerName, boolean cookieLookup) {
        final Object headers = getHeadersObject(request);
        if (headers == null) {
            return null;
        }

        Object result;
        try {
            // Calls get with the signature in NettyV4Constants.HEADERS_METHOD_PARAMS. A reflection
            // failure returns null at once and skips the cookie fallback.
            result = ReflectionUtility.invokeMethod(headers, "get", NettyV4Constants.HEADERS_METHOD_PARAMS,
                    new Object[] { headerName });
        } catch (ReflectionException e) {
            if (!e.isCached()) {
                logger.debugParams("Could not retrieve header: {} from headers: {}",
                        new Object[] { headerName, headers, e });
            }
            return null;
        }

        // For example, with no "x-id" header and a cookie x-id=5, "5" is returned; the cookie name
        // must match headerName exactly as a map key.
        if (result == null && cookieLookup) {
            final Map<String, RequestCookie> cookieMap = fetchCookies(logger, request);
            RequestCookie requestCookie = cookieMap.get(headerName);
            if (requestCookie != null) {
                result = requestCookie.getValue();
            }
        }

        return (result != null) ? (String) result : null;
    }

    @Override
    public List<String> getHeaderNames(Object request) {
        final Object headers = getHeadersObject(request);
        if (headers == null) {
            return Collections.emptyList();
        }

        final Object result;
        try {
            // A reflection failure, or a result that is not a Set, yields an empty list.
            result = ReflectionUtility.invokeSimpleGetter(headers, "names");
        } catch (ReflectionException e) {
            if (!e.isCached()) {
                logger.debugParams("Could not retrieve header names from headers: {}", new Object[] { headers, e });
            }
            return Collections.emptyList();
        }

        if (result instanceof Set) {
            // The names are copied into a new list, so changing the returned list does not touch
            // the request's header set.
            return new ArrayList<String>((Set<String>) result);
        }

        if (logger.isDebugEnabled()) {
            logger.debugParams("Header names is not of expected type Set. Actual type: {}",
                    new Object[] { result != null ? result.getClass() : null });
        }

        return Collections.emptyList();
    }

    private Object getHeadersObject(Object request) {
        Object headers = null;
        try {
            // A failed getter leaves headers null, which every caller treats as "no headers".
            headers = ReflectionUtility.<Object> invokeSimpleGetter(request, "headers");
        } catch (ReflectionException e) {
            if (!e.isCached()) {
                logger.debug("Could not retrieve headers from request: " + request, e);
            }
        }
        return headers;
    }

    @Override
    protected IADLogger getLogger() {
        return logger;
    }
}

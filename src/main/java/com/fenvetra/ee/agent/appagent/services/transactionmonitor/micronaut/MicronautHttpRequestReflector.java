package com.fenvetra.ee.agent.appagent.services.transactionmonitor.micronaut;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.HTTPHost;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.HttpHostUtil;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.RequestReflector;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import java.net.InetSocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Reads Micronaut HttpRequest objects (server and client) by reflection: URI, method, headers
 * (getHeaders().get(name)), addresses; and adds headers to a client's MutableHttpRequest.
 */
@Singleton
public class MicronautHttpRequestReflector extends RequestReflector {
    /**
     * Logger name kept under the tm.micronaut prefix.
     */
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.micronaut.MicronautHttpRequestReflector");

    private static final Class<?>[] STRING = new Class<?>[]{String.class};
    /**
     * Micronaut declares header(CharSequence, CharSequence), so the method is looked up by these
     * types; String.class would not match it.
     */
    private static final Class<?>[] CHARSEQ_CHARSEQ = new Class<?>[]{CharSequence.class, CharSequence.class};

    @Inject
    public MicronautHttpRequestReflector() {
    }

    /**
     * Any result that is not a java.net.URI, null included, is treated as no URI.
     */
    private URI uri(Object request) {
        Object uri = call(request, "getUri");
        return uri instanceof URI ? (URI) uri : null;
    }

    /**
     * Path only, without the query. The request's getPath is preferred; the URI's path is used
     * when getPath yields null.
     */
    @Override
    public String getURI(Object request) {
        Object path = call(request, "getPath");
        if (path != null) {
            return path.toString();
        }
        URI uri = uri(request);
        return uri == null ? null : uri.getPath();
    }

    @Override
    public String getURL(Object request) {
        URI uri = uri(request);
        return uri == null ? null : uri.toString();
    }

    /**
     * The raw query keeps its percent-encoding, e.g. "q=a%20b" rather than "q=a b"; null when
     * there is no URI or no query.
     */
    @Override
    public String getQueryString(Object request) {
        URI uri = uri(request);
        return uri == null ? null : uri.getRawQuery();
    }

    /**
     * getMethodName gives the name as a string; getMethod is tried only when that yields null, and
     * its value is turned into text by toString.
     */
    @Override
    public String getHTTPMethod(Object request) {
        Object method = call(request, "getMethodName");
        if (method == null) {
            method = call(request, "getMethod");
        }
        return method == null ? null : method.toString();
    }

    @Override
    public String getHeader(Object request, String headerName) {
        // Looks up through the headers object with get(CharSequence); null if either the headers
        // or the value is missing.
        Object headers = call(request, "getHeaders");
        Object value = headers == null ? null : call(headers, "get", new Class<?>[]{CharSequence.class}, headerName);
        return value == null ? null : value.toString();
    }

    /**
     * Never returns null: without headers, or when names() is not Iterable, the list is empty.
     */
    @Override
    public List<String> getHeaderNames(Object request) {
        List<String> names = new ArrayList<String>();
        Object headers = call(request, "getHeaders");
        Object set = headers == null ? null : call(headers, "names");
        if (set instanceof Iterable) {
            for (Object name : (Iterable<?>) set) {
                names.add(String.valueOf(name));
            }
        }
        return names;
    }

    /**
     * getHostString gives the literal or the given host name without a reverse DNS lookup; null
     * when the address is not an InetSocketAddress.
     */
    @Override
    public String getRemoteAddr(Object request) {
        Object address = call(request, "getRemoteAddress");
        return address instanceof InetSocketAddress ? ((InetSocketAddress) address).getHostString() : null;
    }

    @Override
    public int getRemotePort(Object request) {
        Object address = call(request, "getRemoteAddress");
        // -1 marks an unknown port.
        return address instanceof InetSocketAddress ? ((InetSocketAddress) address).getPort() : -1;
    }

    /**
     * The server's bound address is preferred; a client request without one falls back to the host
     * of its absolute URI.
     */
    @Override
    public String getHost(Object request) {
        Object address = call(request, "getServerAddress");
        if (address instanceof InetSocketAddress) {
            return ((InetSocketAddress) address).getHostString();
        }
        URI uri = uri(request);
        return uri == null ? null : uri.getHost();
    }

    @Override
    public int getPort(Object request) {
        Object address = call(request, "getServerAddress");
        if (address instanceof InetSocketAddress) {
            return ((InetSocketAddress) address).getPort();
        }
        URI uri = uri(request);
        return uri == null ? -1 : uri.getPort();
    }

    @Override
    public String getScheme(Object request) {
        URI uri = uri(request);
        // A relative URI, or no URI at all, is reported as "http".
        return uri == null || uri.getScheme() == null ? "http" : uri.getScheme();
    }

    public String getTraceparentHeader(Object request) {
        return getHeader(request, "traceparent");
    }

    public String getTracestateHeader(Object request) {
        return getHeader(request, "tracestate");
    }

    /**
     * The target host of an outgoing request, from its absolute URI.
     */
    public HTTPHost createHttpHost(Object request) {
        // A relative URI such as "/items" has no host, so no HTTPHost can be built for it.
        URI uri = uri(request);
        if (uri == null || uri.getHost() == null) {
            logger.debug("Micronaut request has no absolute URI");
            return null;
        }
        return HttpHostUtil.httpHostConstructor(uri);
    }

    /**
     * MutableHttpRequest.header(CharSequence, CharSequence).
     */
    public void addHeader(Object request, String headerName, String value) {
        // The header is added to the request itself, so this works only on a mutable request.
        call(request, "header", CHARSEQ_CHARSEQ, headerName, value);
    }

    /**
     * The request a client wrapper (a Publisher or holder of the request) carries, or the object
     * itself when it is the request.
     */
    public Object getRequestFromWrapper(Object requestWrapper) {
        // A null wrapper gives null, never the wrapper.
        if (requestWrapper == null) {
            return null;
        }
        // Anything that answers getUri is taken to be the request itself.
        if (call(requestWrapper, "getUri") != null) {
            return requestWrapper;
        }
        Object request = call(requestWrapper, "getRequest");
        // When getRequest yields null the wrapper is returned unchanged, so callers may get back
        // the object they passed in.
        return request != null ? request : requestWrapper;
    }
}

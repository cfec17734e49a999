package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.webflux.reactor.netty;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.RequestReflector;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Request reflector of Reactor Netty server requests, for match rules and naming: URI, method,
 * headers, host and port through the Reactor Netty reflector utilities.
 */
@Singleton
public class ReactorNettyHttpRequestReflector extends RequestReflector {
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.reactor.netty.ReactorNettyHttpRequestReflector");

    private final ReactorNettyReflectorUtils utils;

    @Inject
    public ReactorNettyHttpRequestReflector(ReactorNettyReflectorUtils utils) {
        this.utils = utils;
    }

    @Override
    public String getURI(Object request) {
        String uri = utils.getURI(logger, request);
        if (uri == null) {
            return null;
        }
        // Drops the query: "/a/b?x=1" becomes "/a/b". A URI without '?' is returned whole.
        int query = uri.indexOf('?');
        return query < 0 ? uri : uri.substring(0, query);
    }

    @Override
    public String getURL(Object request) {
        // The same string as getURI without stripping, e.g. "/a/b?x=1". No scheme or host is
        // added.
        return utils.getURI(logger, request);
    }

    @Override
    public String getQueryString(Object request) {
        String uri = utils.getURI(logger, request);
        // "/a/b?x=1" gives "x=1" and "/a/b?" gives "". A null URI, or one without '?', gives null.
        int query = uri == null ? -1 : uri.indexOf('?');
        return query < 0 ? null : uri.substring(query + 1);
    }

    @Override
    public String getHTTPMethod(Object request) {
        return utils.getMethod(logger, request);
    }

    @Override
    public String getHeader(Object request, String headerName) {
        return utils.getHeader(logger, request, headerName);
    }

    @Override
    public String getHost(Object request) {
        return utils.getHost(logger, request);
    }

    @Override
    public int getPort(Object request) {
        // Returns -1 when the host address is not an InetSocketAddress.
        return utils.getPort(logger, request);
    }

    @Override
    public String getRemoteAddr(Object request) {
        return utils.getRemoteAddress(logger, request);
    }
}

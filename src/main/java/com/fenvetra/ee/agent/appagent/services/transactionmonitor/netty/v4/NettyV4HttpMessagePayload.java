package com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.IHttpRequestReflector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.IHttpResponseReflector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.ServletRequest;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.NettyHttpMessagePayload;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.string.StringOperations;

public class NettyV4HttpMessagePayload extends NettyHttpMessagePayload {
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.netty.v4.NettyV4HttpMessagePayload");

    private String localAddr;
    private Integer localPort;
    private String remoteAddr;
    private Integer remotePort;

    @Override
    public ServletRequest init(Object params, Object invokedObject, String envClassName,
                               IHttpRequestReflector requestReflector, IHttpResponseReflector responseReflector) {
        // params must be an Object[] with the context at index 0 and the request at index 1; only
        // the request is handed to the base init.
        Object[] paramValues = (Object[]) params;
        ServletRequest request = super.init(paramValues[1], invokedObject, envClassName, requestReflector, responseReflector);

        // The cast means this payload only works with the Netty 4 reflector; any other reflector
        // throws ClassCastException.
        final NettyV4HttpRequestReflector nettyV4HttpRequestReflector = (NettyV4HttpRequestReflector) requestReflector;

        // getChannel returns null for a null context, and that case takes the else branch.
        Object channel = nettyV4HttpRequestReflector.getChannel(paramValues[0]);

        // With no channel the address fields stay null, and the int getters for the ports then
        // return -1.
        if (channel != null) {
            setHostPortInfo(paramValues[1], channel, nettyV4HttpRequestReflector);
        } else {
            logger.debug("Unable to set localAddress and remoteAddress info objects.");
        }
        return request;
    }

    @Override
    public String getUrl() {
        StringBuilder url = new StringBuilder();
        // getScheme falls back to "http" and never returns null, so the equals calls below are
        // safe from null.
        final String scheme = requestReflector.getScheme(requestObject);
        final String host = getHost();
        final int port = getPort();
        final String uri = getUri();

        url.append(scheme).append("://").append(host);

        if ((scheme.equals("http") && port != NettyV4Constants.DEFAULT_HTTP_PORT.intValue())
                || (scheme.equals("https") && port != NettyV4Constants.DEFAULT_HTTPS_PORT.intValue())) {
            url.append(':').append(port);
        }

        url.append(uri);
        return url.toString();
    }

    @Override
    public String getHost() {
        // Host and port describe the local (server) side of the channel, not the remote peer.
        return getLocalAddr();
    }

    @Override
    public int getPort() {
        return getLocalPort();
    }

    @Override
    public String getLocalAddr() {
        return localAddr;
    }

    @Override
    public int getLocalPort() {
        return localPort != null ? localPort : -1;
    }

    @Override
    public String getRemoteAddr() {
        return remoteAddr;
    }

    @Override
    public int getRemotePort() {
        return remotePort != null ? remotePort : -1;
    }

    @Override
    public String getContextPath() {
        // Returns the same value as getUri rather than a separate path prefix.
        return getUri();
    }

    @Override
    public void reset() {
        // Fields are cleared before super.reset so no address from a previous request survives
        // reuse.
        localAddr = null;
        localPort = null;
        remoteAddr = null;
        remotePort = null;
        super.reset();
    }

    private void setHostPortInfo(Object httpRequest, Object channel, NettyV4HttpRequestReflector nettyV4HttpRequestReflector) {
        // Populate localAddr and localPort.
        Object localAddrInfo = nettyV4HttpRequestReflector.getLocalAddressInfo(channel);
        //
        // The priority of assigning values for local address and port are as below:
        // 1. HTTP Header.
        // 2. Local Address info.
        //
        this.localAddr = nettyV4HttpRequestReflector.getHostInfo(httpRequest, localAddrInfo);
        // The port always comes from the socket address, even when the host was taken from the
        // Host header.
        this.localPort = nettyV4HttpRequestReflector.getPortInfo(localAddrInfo);

        // Populate remoteAddr and remotePort.
        Object remoteAddrInfo = nettyV4HttpRequestReflector.getRemoteAddressInfo(channel);
        // Unlike the local side, the remote host never consults the Host header and relies only on
        // reverse DNS, which yields an empty string when it fails.
        this.remoteAddr = nettyV4HttpRequestReflector.getHostInfoByReverseDns(remoteAddrInfo);
        this.remotePort = nettyV4HttpRequestReflector.getPortInfo(remoteAddrInfo);
    }

    @Override
    public String[] getParameterValues(String name) {
        // Only the query string is consulted for parameter values.
        return getParameterValuesFromQueryString(name);
    }

    @Override
    public String getQueryString() {
        String uriWithQueryParams = requestReflector.getURI(requestObject);
        int queryIndex;

        // The index is assigned only when the URI is non-empty. "/a?x=1&y=2" gives "x=1&y=2",
        // "/a?" gives an empty string, and a URI with no '?' gives null.
        if (StringOperations.isNotEmpty(uriWithQueryParams)
                && (queryIndex = uriWithQueryParams.indexOf('?')) != -1) {
            return uriWithQueryParams.substring(queryIndex + 1);
        }

        logger.debug("Returning null as either uri is null or query string does not exist in the uri.");
        return null;
    }
}

package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation;

import java.net.URL;

/**
 * Network address of an outgoing HTTP call: protocol, host, port, the path or full URL of the
 * request and its query string. The display URL is what the snapshot and the backend's URL
 * property show.
 */
public class HTTPHost {

    private final String protocol;
    private final String host;
    private final int port;
    private final String url;
    private final String query;

    public HTTPHost(String protocol, String host, int port, String url, String query) {
        this.protocol = protocol;
        this.host = host;
        this.port = port;
        this.url = url;
        this.query = query;
    }

    public HTTPHost(String protocol, String host, int port, URL url, String query) {
        // Only the path of the URL is kept. Protocol, host, port and query are taken from the
        // other arguments, never read from the URL.
        this(protocol, host, port, url == null ? null : url.getPath(), query);
    }

    /**
     * For a framework's own URL type (such as GLUE's XURL): a java.net.URL gives its path, any other
     * object its string form, taken as the full URL.
     */
    public HTTPHost(String protocol, String host, int port, Object url, String query) {
        // Any other object's string form is kept whole. If it holds "://", getDisplayURL shows it
        // as is, with any query it already carries.
        this(protocol, host, port, url instanceof URL ? ((URL) url).getPath() : (url == null ? null : url.toString()), query);
    }

    public String getProtocol() {
        return protocol;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    /**
     * The path (or the full URL, when a caller passed one) without the query string.
     */
    public String getUrl() {
        return url;
    }

    public String getQuery() {
        return query;
    }

    /**
     * A URL passed in whole is shown as is; a path is prefixed with protocol, host and port, so
     * ("http", "shop", 8080, "/cart") gives "http://shop:8080/cart". A negative port is left out.
     */
    public String getDisplayURL() {
        // Any value holding "://" counts as a full URL, so it is returned without protocol, host
        // or port added.
        if (url != null && url.contains("://")) {
            return url;
        }
        StringBuilder sb = new StringBuilder();
        // A null or empty protocol drops the scheme, so (null, "shop", 8080, "/cart") gives
        // "shop:8080/cart".
        if (protocol != null && protocol.length() > 0) {
            sb.append(protocol).append("://");
        }
        if (host != null) {
            sb.append(host);
        }
        // Only a negative port is left out. Port 0 is still appended.
        if (port >= 0) {
            sb.append(':').append(port);
        }
        if (url != null && url.length() > 0) {
            if (!url.startsWith("/")) {
                sb.append('/');
            }
            sb.append(url);
        }
        return sb.toString();
    }

    @Override
    public String toString() {
        // The query is never part of the display URL. It is appended here after "?" only when
        // non-empty.
        return "HTTPHost[" + getDisplayURL() + (query == null || query.isEmpty() ? "" : "?" + query) + "]";
    }
}

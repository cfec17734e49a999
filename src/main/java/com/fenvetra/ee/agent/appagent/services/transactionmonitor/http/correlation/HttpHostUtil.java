package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation;

import java.net.URI;
import java.net.URL;

/**
 * Builds {@link HTTPHost} values from java.net URLs and URIs. A port the address leaves out is
 * filled with the scheme's default (80 for http, 443 for https), so backends named by host and
 * port come out the same whether or not the application wrote the port.
 */
public class HttpHostUtil {

    private HttpHostUtil() {
    }

    public static HTTPHost httpHostConstructor(URL url) {
        if (url == null) {
            return null;
        }
        int port = url.getPort();
        if (port == -1) {
            port = url.getDefaultPort();
        }
        return new HTTPHost(url.getProtocol(), url.getHost(), port, url.getPath(), url.getQuery());
    }

    public static HTTPHost httpHostConstructor(URI uri) {
        if (uri == null) {
            return null;
        }
        String scheme = uri.getScheme();
        int port = uri.getPort();
        // URI has no default port of its own, so it is taken from the scheme. An unknown or null
        // scheme leaves -1, and the display URL then shows no port.
        if (port == -1) {
            port = defaultPort(scheme);
        }
        // URI.getPath and getQuery return decoded text. getHost is null for URIs without a server
        // part.
        return new HTTPHost(scheme, uri.getHost(), port, uri.getPath(), uri.getQuery());
    }

    /**
     * 80 for http, 443 for https, -1 for any other or missing scheme.
     */
    public static int defaultPort(String scheme) {
        if ("http".equalsIgnoreCase(scheme)) {
            return 80;
        }
        if ("https".equalsIgnoreCase(scheme)) {
            return 443;
        }
        return -1;
    }
}

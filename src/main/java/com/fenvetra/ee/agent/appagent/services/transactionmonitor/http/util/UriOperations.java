package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.util;

/**
 * Operations on request URIs as clients write them in request lines.
 */
public class UriOperations {

    private UriOperations() {
    }

    /**
     * The URI without its scheme and host part, so an absolute request-line URI and a path give
     * the same result: "http://shop:8080/cart?x=1" and "/cart?x=1" both give "/cart?x=1", and
     * "http://shop" gives "/". Null stays null.
     */
    public static String parseHostnameFromUri(String uri) {
        if (uri == null) {
            return null;
        }
        // A URI without "://" counts as already being a path and comes back unchanged.
        int scheme = uri.indexOf("://");
        if (scheme < 0) {
            return uri;
        }
        int pathStart = uri.indexOf('/', scheme + 3);
        int queryStart = uri.indexOf('?', scheme + 3);
        if (pathStart < 0 || (queryStart >= 0 && queryStart < pathStart)) {
            return queryStart < 0 ? "/" : "/" + uri.substring(queryStart);
        }
        return uri.substring(pathStart);
    }
}

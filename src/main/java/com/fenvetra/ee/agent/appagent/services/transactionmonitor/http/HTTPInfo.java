package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http;

/**
 * The URI of the HTTP request the current thread is serving, set by the entry-side
 * interceptors so that an error code reported deeper down (sendError, setStatus) is counted
 * against the right URI. It must be cleaned up when the request ends, because threads are pooled.
 */
public class HTTPInfo {

    /**
     * There is one value per thread, and it is not inherited, so work handed to another thread
     * does not see the URI.
     */
    private static final ThreadLocal<String> REQUEST_URI = new ThreadLocal<String>();

    private HTTPInfo() {
    }

    public static void setRequestURI(String uri) {
        REQUEST_URI.set(uri);
    }

    public static String getRequestURI() {
        return REQUEST_URI.get();
    }

    /**
     * remove, not set(null), so the pooled thread drops its entry entirely.
     */
    public static void cleanup() {
        REQUEST_URI.remove();
    }
}

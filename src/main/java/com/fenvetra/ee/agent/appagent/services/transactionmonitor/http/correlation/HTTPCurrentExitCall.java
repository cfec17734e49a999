package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFastTransactionExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;

/**
 * Exit call of an outgoing HTTP request; it carries the target host that the HTTP backend
 * resolver names the backend from.
 */
public class HTTPCurrentExitCall extends CurrentExitCall {

    /**
     * The host may be null. Every accessor below then returns null instead of throwing.
     */
    private final HTTPHost httpHost;

    public HTTPCurrentExitCall(AFastTransactionExitPointInterceptor exitInterceptor, HTTPHost httpHost) {
        super(exitInterceptor);
        this.httpHost = httpHost;
    }

    /**
     * Used at the end of an async call: the timing starts when the call was started on the
     * originating thread, not now.
     */
    public HTTPCurrentExitCall(AFastTransactionExitPointInterceptor exitInterceptor, long startTimeInMS,
                               long startTimeInNS, HTTPHost httpHost) {
        // The given start times are passed on unchanged, so the call's duration covers the time
        // before the hand-off to another thread.
        super(exitInterceptor, startTimeInMS, startTimeInNS);
        this.httpHost = httpHost;
    }

    public HTTPHost getHttpHost() {
        return httpHost;
    }

    public String getHost() {
        return httpHost == null ? null : httpHost.getHost();
    }

    /**
     * The port as text, as span attributes and backend properties take it.
     */
    public String getPort() {
        // Any port, including -1 for one left out, becomes text, e.g. 8080 gives "8080".
        return httpHost == null ? null : String.valueOf(httpHost.getPort());
    }

    public String getUrl() {
        return httpHost == null ? null : httpHost.getDisplayURL();
    }

    @Override
    public String toString() {
        // A null host prints as "HTTPCurrentExitCall[null]".
        return "HTTPCurrentExitCall[" + httpHost + "]";
    }
}

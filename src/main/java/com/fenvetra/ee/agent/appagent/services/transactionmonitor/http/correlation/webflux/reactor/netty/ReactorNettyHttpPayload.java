package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.webflux.reactor.netty;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.ServletRequest;

/**
 * Payload of a Reactor Netty (WebFlux) server request. Parameters come only from the query
 * string, since the request body is a stream the application reads itself.
 */
public class ReactorNettyHttpPayload extends ServletRequest {

    @Override
    public String[] getParameterValues(String name) {
        // Form fields sent only in the request body are never found here.
        return getParameterValuesFromQueryString(name);
    }
}

/*
 * Supplies the request URI for the WebMethods server error-code path by delegating to the injected
 * request reflector.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.wm;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.URIExtractor;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class WebMethodsHttpServerURIExtractor implements URIExtractor {

    private final WebMethodsHttpRequestReflector requestReflector;

    @Inject
    public WebMethodsHttpServerURIExtractor(WebMethodsHttpRequestReflector requestReflector) {
        this.requestReflector = requestReflector;
    }

    @Override
    public String getUri(IADLogger logger, Object request) {
        // Passes the request straight to the reflector; the logger argument is unused.
        return requestReflector.getURI(request);
    }
}

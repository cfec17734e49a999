/*
 * Supplies request URIs for Undertow by passing the caller's logger and response object to the
 * static UndertowReflectorUtils.getURI; the class is a singleton built by dependency injection.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.undertow;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.URIExtractor;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class UndertowURIExtractor implements URIExtractor {

    private final UndertowReflectorUtils undertowReflectorUtils;

    /**
     * Created through UndertowURIExtractor_Factory.
     */
    @Inject
    public UndertowURIExtractor(UndertowReflectorUtils undertowReflectorUtils) {
        this.undertowReflectorUtils = undertowReflectorUtils;
    }

    @Override
    public String getUri(IADLogger logger, Object response) {
        return UndertowReflectorUtils.getURI(logger, response);
    }
}

/*
 * Supplies the request URI for Quarkus requests to the shared URIExtractor contract by delegating
 * to QuarkusRequestReflector.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.quarkus.resteasy;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.URIExtractor;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class QuarkusURIExtractor implements URIExtractor {

    private final QuarkusRequestReflector quarkusRequestReflector;

    @Inject
    public QuarkusURIExtractor(QuarkusRequestReflector quarkusRequestReflector) {
        this.quarkusRequestReflector = quarkusRequestReflector;
    }

    @Override
    public String getUri(IADLogger logger, Object request) {
        return quarkusRequestReflector.getURI(request);
    }
}

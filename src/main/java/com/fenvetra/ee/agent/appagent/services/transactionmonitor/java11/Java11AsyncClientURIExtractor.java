/*
 * Extracts the request URI from a Java 11 client response by handing the response and the caller's
 * logger to the shared reflector utilities.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.java11;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.URIExtractor;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class Java11AsyncClientURIExtractor implements URIExtractor {

    private final Java11ClientReflectorUtils java11ClientReflectorUtils;

    @Inject
    public Java11AsyncClientURIExtractor(Java11ClientReflectorUtils java11ClientReflectorUtils) {
        this.java11ClientReflectorUtils = java11ClientReflectorUtils;
    }

    @Override
    public String getUri(IADLogger logger, Object response) {
        // The result comes entirely from the utility method, with no handling added here.
        return java11ClientReflectorUtils.getURIFromResponse(logger, response);
    }
}

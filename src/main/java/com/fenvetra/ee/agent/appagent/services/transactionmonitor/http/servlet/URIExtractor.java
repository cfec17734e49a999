package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet;

import com.fenvetra.ee.agent.util.log4j.IADLogger;

/**
 * Reads the request URI that belongs to a framework's response or request object, so an HTTP
 * error code can be reported against the URI that produced it.
 */
public interface URIExtractor {

    /**
     * The URI, or null when the object does not give one.
     */
    String getUri(IADLogger logger, Object object);
}

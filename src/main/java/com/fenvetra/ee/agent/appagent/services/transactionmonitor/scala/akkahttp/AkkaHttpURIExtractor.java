/*
 * Gets the URI path for a request context by calling the context's request() method and passing
 * the result to AkkaHttpReflectorUtils.getUri.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.akkahttp;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.URIExtractor;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

public class AkkaHttpURIExtractor implements URIExtractor {
    private final AkkaHttpReflectorUtils akkaHttpReflectorUtils;

    public AkkaHttpURIExtractor(AkkaHttpReflectorUtils akkaHttpReflectorUtils) {
        this.akkaHttpReflectorUtils = akkaHttpReflectorUtils;
    }

    @Override
    public String getUri(IADLogger logger, Object requestContext) {
        // A null context returns null at once; any error from the reflective call or from getUri
        // is logged and also gives null.
        if (requestContext == null) {
            logger.debug("requestContext is null");
            return null;
        }
        try {
            Object httpRequest = ReflectionUtility.call(logger, requestContext, "request");
            return akkaHttpReflectorUtils.getUri(logger, httpRequest);
        } catch (Throwable t){
            logger.error("Error occurred while attempting to extract request object", t);
            return null;
        }
    }
}

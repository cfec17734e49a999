/*
 * Pulls a URL string out of a Ning object by reflection for callers that use the URIExtractor
 * interface.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.ning;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.URIExtractor;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class NingUriExtractor implements URIExtractor {

    @Inject
    public NingUriExtractor() {
    }


    @Override
    public String getUri(IADLogger logger, Object request) {
        Object uri = ReflectionUtility.getSimpleGetterChainWithoutExceptionAndLogsRecursive(request, "builder.status.getUri().toUrl()");

        // Only a String result is accepted; anything else, including null, is logged at debug
        // level and yields null.
        if (uri instanceof String)
        {
            return (String)uri;
        }
        else
        {
            if (logger.isDebugEnabled())
            {
                logger.debugParams("failed to extract url from request {}", new Object[]{request});
            }
        }

        return null;
    }
}

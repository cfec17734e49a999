/*
 * Supplies the request URI for the WebMethods dispatch error-code path by reading the gReqUrl
 * getter of the HTTP state object.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.wm;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.URIExtractor;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class WebMethodsHttpDispatchURIExtractor implements URIExtractor {

    @Inject
    public WebMethodsHttpDispatchURIExtractor() {
    }

    @Override
    public String getUri(IADLogger logger, Object httpState) {
        String uri = null;
        try {
            // Any reflection failure leaves uri null, logged only when debug is on. The value
            // returned must be a String, or the cast throws.
            uri = (String) ReflectionUtility.invokeSimpleGetter(httpState, "gReqUrl");
        } catch (ReflectionException e) {
            if (logger.isDebugEnabled()) {
                logger.debug("Could not get URI", e);
            }
        }
        return uri;
    }
}

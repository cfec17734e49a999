package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.play;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.HTTPInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.URIExtractor;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

/**
 * URI of a Play for Java request for error code reporting. The object is what the error code
 * interceptor passes as the request: a <code>play.mvc.Http.Context</code> (whose <code>request().uri()</code>
 * is read) or a request itself (<code>uri()</code>). When neither gives one, the URI recorded for the thread
 * is used.
 */
public class PlayForJavaURIExtractor implements URIExtractor {

    @Override
    public String getUri(IADLogger logger, Object object) {
        if (object != null) {
            // A Context is tried first, through its request. The plain request form is the
            // fallback.
            Object uri = ReflectionUtility.getSimpleGetterChainWithoutExceptionAndLogsRecursive(object, "request().uri()");
            if (uri == null) {
                uri = ReflectionUtility.getSimpleGetterChainWithoutExceptionAndLogsRecursive(object, "uri()");
            }
            // Only a String counts. Any other value, or none, falls through to the URI recorded
            // for the thread.
            if (uri instanceof String) {
                return (String) uri;
            }
            // The logger may be null, and then nothing is logged.
            if (logger != null && logger.isDebugEnabled()) {
                logger.debug("No URI on Play for Java object " + object.getClass().getName());
            }
        }
        // Also reached for a null object.
        return HTTPInfo.getRequestURI();
    }
}

package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.play;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.HTTPInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.URIExtractor;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

/**
 * URI of a Play for Scala request for error code reporting. The error code interceptor passes the result,
 * which carries no URI, so the URI recorded for the thread (by the same interceptor, from the action's
 * request header) is used.
 */
public class PlayForScalaURIExtractor implements URIExtractor {

    @Override
    public String getUri(IADLogger logger, Object object) {
        // The passed object is ignored. The result is the URI recorded on the current thread, so
        // this gives the right URI only on the thread that recorded it.
        return HTTPInfo.getRequestURI();
    }
}

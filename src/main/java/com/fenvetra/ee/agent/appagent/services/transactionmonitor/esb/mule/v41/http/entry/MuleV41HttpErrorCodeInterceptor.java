package com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.mule.v41.http.entry;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.HTTPErrorCodeReporter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.AHttpErrorCodeInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.URIExtractor;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Reports the HTTP status of a Mule 4.1 listener response (the response, the first argument of
 * the responder, with getStatusCode()) against the request's path.
 */
@Singleton
public class MuleV41HttpErrorCodeInterceptor extends AHttpErrorCodeInterceptor {

    @Inject
    public MuleV41HttpErrorCodeInterceptor(HTTPErrorCodeReporter httpErrorCodeReporter) {
        super(new MuleV41UriExtractor(), httpErrorCodeReporter);
    }

    @Override
    protected int getErrorCode(Object invokedObject, Object[] paramValues) {
        // 0 stands for "no status known": returned for a missing response, a non-numeric status or
        // a getter that fails.
        if (paramValues == null || paramValues.length == 0 || paramValues[0] == null) {
            return 0;
        }
        try {
            Object status = ReflectionUtility.invokeMethod(paramValues[0], "getStatusCode");
            // Any Number is accepted and narrowed to int, e.g. an Integer 404 gives 404.
            return status instanceof Number ? ((Number) status).intValue() : 0;
        } catch (Exception e) {
            return 0;
        }
    }

    @Override
    public String getName() {
        return "com.fenvetra.mule.MuleV41HttpErrorCodeInterceptor";
    }

    /**
     * The path of the request the responder answers (its getPath(), else its getUri()).
     */
    static final class MuleV41UriExtractor implements URIExtractor {
        public String getUri(IADLogger logger, Object object) {
            // getPath is tried before getUri; a getter that throws or returns null moves on to the
            // next one.
            for (String getter : new String[]{"getPath", "getUri"}) {
                try {
                    Object value = ReflectionUtility.invokeMethod(object, getter);
                    if (value != null) {
                        return value.toString();
                    }
                } catch (Exception e) {
                    // try the next getter
                }
            }
            // Neither getter gave a value.
            return null;
        }
    }
}

package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.AHttpErrorCodeInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.HTTPErrorCodeReporter;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Reports the status code a servlet sets through HttpServletResponse.sendError(int, ...) or
 * setStatus(int). The response carries no URI; the one recorded for the thread by the entry
 * interceptors is used.
 */
@Singleton
public class ServletHttpErrorCodeInterceptor extends AHttpErrorCodeInterceptor {
    private static final int ID = FastInterceptorClassRegistry.Id.ServletHttpErrorCodeInterceptor.ordinal();
    private static final String NAME = "com.fenvetra.ServletHttpErrorCodeInterceptor";
    private static final String DESCRIPTION = "error.ServletHttpErrorCode";

    /** A servlet response has no URI of its own. */
    private static final URIExtractor NO_URI = new URIExtractor() {
        @Override
        public String getUri(IADLogger logger, Object object) {
            return null;
        }
    };

    @Inject
    public ServletHttpErrorCodeInterceptor(HTTPErrorCodeReporter httpErrorCodeReporter) {
        super(NO_URI, httpErrorCodeReporter);
    }

    /**
     * The status code is the first argument of sendError and setStatus; anything else gives 0,
     * which is no error.
     */
    @Override
    protected int getErrorCode(Object invokedObject, Object[] paramValues) {
        // An int argument arrives boxed as Integer; a missing, null or other-typed first argument
        // gives 0.
        if (paramValues != null && paramValues.length > 0 && paramValues[0] instanceof Integer) {
            // Unboxing is done only after the instanceof check, so it cannot throw on null.
            return (Integer) paramValues[0];
        }
        return 0;
    }

    public int getInterceptorId() {
        return ID;
    }

    public String getName() {
        return NAME;
    }

    public String getDescription() {
        return DESCRIPTION;
    }
}

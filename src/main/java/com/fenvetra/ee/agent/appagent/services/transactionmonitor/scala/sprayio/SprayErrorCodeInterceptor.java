package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.sprayio;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.AResponseStatusErrorCodeInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.HTTPErrorCodeReporter;
import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Reports the status code of a spray-can server response.
 */
@Singleton
public class SprayErrorCodeInterceptor extends AResponseStatusErrorCodeInterceptor {
    private static final String NAME = "com.fenvetra.SprayErrorCodeInterceptor";
    private static final String DESC = "error.SprayErrorCodeInterceptor";
    /**
     * The id is the enum ordinal, so reordering FastInterceptorClassRegistry.Id changes it.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.SprayErrorCodeInterceptor.ordinal();

    @Inject
    public SprayErrorCodeInterceptor(HTTPErrorCodeReporter httpErrorCodeReporter) {
        super(httpErrorCodeReporter);
    }

    /**
     * The status code of the response itself.
     */
    @Override
    protected int getErrorCode(Object invokedObject, Object[] paramValues) {
        // The code is read from the invoked response object itself; the arguments are never used.
        return readCode(invokedObject, "status.code", "getStatusCode");
    }

    public int getInterceptorId() {
        return ID;
    }

    public String getName() {
        return NAME;
    }

    public String getDescription() {
        return DESC;
    }
}

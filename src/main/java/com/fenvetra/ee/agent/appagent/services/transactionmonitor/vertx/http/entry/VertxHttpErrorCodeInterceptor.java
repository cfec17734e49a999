package com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.http.entry;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.AResponseStatusErrorCodeInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.HTTPErrorCodeReporter;
import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Reports the status code a Vert.x HTTP server response is given (setStatusCode(int)).
 */
@Singleton
public class VertxHttpErrorCodeInterceptor extends AResponseStatusErrorCodeInterceptor {
    private static final String NAME = "com.fenvetra.VertxHttpErrorCodeInterceptor";
    private static final String DESC = "error.VertxHttpErrorCodeInterceptor";
    /**
     * The id is the ordinal of this interceptor's entry in the fast interceptor registry enum, so
     * reordering that enum changes it.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.VertxHttpErrorCodeInterceptor.ordinal();

    @Inject
    public VertxHttpErrorCodeInterceptor(HTTPErrorCodeReporter httpErrorCodeReporter) {
        // The reporting itself is done by the superclass through this reporter.
        super(httpErrorCodeReporter);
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

package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.akkahttp;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.AResponseStatusErrorCodeInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.HTTPErrorCodeReporter;
import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Reports the status code of an Akka HTTP server response (HttpResponse created with an error status).
 */
@Singleton
public class AkkaHttpErrorCodeInterceptor extends AResponseStatusErrorCodeInterceptor {
    private static final String NAME = "com.fenvetra.AkkaHttpErrorCodeInterceptor";
    private static final String DESC = "error.AkkaHttpErrorCodeInterceptor";
    private static final int ID = FastInterceptorClassRegistry.Id.AkkaHttpErrorCodeInterceptor.ordinal();

    @Inject
    public AkkaHttpErrorCodeInterceptor(HTTPErrorCodeReporter httpErrorCodeReporter) {
        super(httpErrorCodeReporter);
    }

    /**
     * The status code of the response itself.
     */
    @Override
    protected int getErrorCode(Object invokedObject, Object[] paramValues) {
        // The response is the invoked object, and the parameters are not used. The code is read
        // through the response's status: "status.code" is the getter chain, and "getStatusCode" is
        // the second accessor name handed to readCode.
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

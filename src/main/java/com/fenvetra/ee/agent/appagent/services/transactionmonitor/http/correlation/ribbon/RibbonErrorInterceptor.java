package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.ribbon;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.AResponseStatusErrorCodeInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.HTTPErrorCodeReporter;
import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Reports the status code of a Ribbon (RxNetty) client response whose status is an error.
 */
@Singleton
public class RibbonErrorInterceptor extends AResponseStatusErrorCodeInterceptor {
    private static final String NAME = "com.fenvetra.RibbonErrorInterceptor";
    private static final String DESC = "error.RibbonErrorInterceptor";
    private static final int ID = FastInterceptorClassRegistry.Id.RibbonErrorInterceptor.ordinal();

    @Inject
    public RibbonErrorInterceptor(HTTPErrorCodeReporter httpErrorCodeReporter) {
        super(httpErrorCodeReporter);
    }

    /**
     * The status code of the response itself.
     */
    @Override
    protected int getErrorCode(Object invokedObject, Object[] paramValues) {
        // The code is read from the invoked response object by the "status.code" path and the
        // getStatusCode getter; the arguments are not used.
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

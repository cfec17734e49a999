package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.webflux.reactor.netty;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.AResponseStatusErrorCodeInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.HTTPErrorCodeReporter;
import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Reports 404 for a Reactor Netty (WebFlux) request no route handled (the not-found handler).
 */
@Singleton
public class ReactorNettyHttp404ErrorCodeInterceptor extends AResponseStatusErrorCodeInterceptor {
    private static final String NAME = "com.fenvetra.ReactorNettyHttp404ErrorCodeInterceptor";
    private static final String DESC = "error.ReactorNettyHttp404ErrorCodeInterceptor";
    /**
     * ID is an enum ordinal, so it changes if FastInterceptorClassRegistry.Id is reordered.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.ReactorNettyHttp404ErrorCodeInterceptor.ordinal();

    @Inject
    public ReactorNettyHttp404ErrorCodeInterceptor(HTTPErrorCodeReporter httpErrorCodeReporter) {
        // This shares the status interceptor's URI_EXTRACTOR, so a 404 is reported under the same
        // URI ("uri", then "fullPath") as other status codes.
        super(ReactorNettyHttpErrorCodeInterceptor.URI_EXTRACTOR, httpErrorCodeReporter);
    }

    @Override
    protected int getErrorCode(Object invokedObject, Object[] paramValues) {
        // The code is always 404, whatever the arguments, because sendNotFound is given no status
        // to read.
        return 404;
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

package com.fenvetra.ee.agent.appagent.services.transactionmonitor.micronaut;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.AResponseStatusErrorCodeInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.HTTPErrorCodeReporter;
import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Reports the status code a Micronaut server response is given (MutableHttpResponse.status(...)).
 */
@Singleton
public class MicronautHttpErrorCodeInterceptor extends AResponseStatusErrorCodeInterceptor {
    /**
     * The name and description are fixed strings; changing either changes how this interceptor is
     * identified.
     */
    private static final String NAME = "com.fenvetra.MicronautHttpErrorCodeInterceptor";
    private static final String DESC = "error.MicronautHttpErrorCodeInterceptor";
    /**
     * The id is the enum constant's ordinal, so it stays the same only while the order of the
     * registry's constants does.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.MicronautHttpErrorCodeInterceptor.ordinal();

    @Inject
    public MicronautHttpErrorCodeInterceptor(HTTPErrorCodeReporter httpErrorCodeReporter) {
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

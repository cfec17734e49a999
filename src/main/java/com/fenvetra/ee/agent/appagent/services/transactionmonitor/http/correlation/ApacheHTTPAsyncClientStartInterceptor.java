package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AAsyncHttpExitPointStartInterceptor;
import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Start of an async Apache HTTP client call (HttpAsyncClient 4 submitRequest, HttpClient 5
 * commitRequest): records the call under its request, which the end interceptors find again in
 * the exchange's context when the response completes.
 */
@Singleton
public class ApacheHTTPAsyncClientStartInterceptor extends AAsyncHttpExitPointStartInterceptor {

    private static final String NAME = "com.fenvetra.ApacheHTTPAsyncClientStartInterceptor";
    private static final String DESCRIPTION = "exit.ApacheHTTPAsyncClientStartInterceptor";
    private static final int ID = FastInterceptorClassRegistry.Id.ApacheHTTPAsyncClientStartInterceptor.ordinal();

    @Inject
    public ApacheHTTPAsyncClientStartInterceptor(ATEPConstructorArgs args) {
        super(args);
    }

    @Override
    public int getInterceptorId() {
        return ID;
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getDescription() {
        return DESCRIPTION;
    }
}

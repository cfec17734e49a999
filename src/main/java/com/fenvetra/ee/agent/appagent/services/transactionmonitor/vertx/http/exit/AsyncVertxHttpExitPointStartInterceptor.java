package com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.http.exit;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AAsyncHttpExitPointStartInterceptor;
import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Start of a Vert.x HTTP client request: records the call under the request object, which the end interceptor gets back when its response handler runs.
 */
@Singleton
public class AsyncVertxHttpExitPointStartInterceptor extends AAsyncHttpExitPointStartInterceptor {

    private static final String NAME = "com.fenvetra.AsyncVertxHttpExitPointStartInterceptor";
    private static final String DESCRIPTION = "exit.AsyncVertxHttpExitPointStartInterceptor";
    /**
     * The id is the ordinal of this interceptor's entry in the fast interceptor registry enum.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.AsyncVertxHttpExitPointStartInterceptor.ordinal();

    @Inject
    public AsyncVertxHttpExitPointStartInterceptor(ATEPConstructorArgs args) {
        // All recording is done by the superclass; this class only gives the id, name and
        // description.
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

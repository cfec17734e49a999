package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.ning;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AAsyncHttpExitPointStartInterceptor;
import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Start of an async Ning/AsyncHttpClient call (executeRequest(request, handler)): records the call under its AsyncHandler, whose completion callback the end interceptor sees.
 */
@Singleton
public class NingAsyncHttpExitStartInterceptor extends AAsyncHttpExitPointStartInterceptor {

    private static final String NAME = "com.fenvetra.NingAsyncHttpExitStartInterceptor";
    private static final String DESCRIPTION = "exit.NingAsyncHttpExitStartInterceptor";
    private static final int ID = FastInterceptorClassRegistry.Id.NingAsyncHttpExitStartInterceptor.ordinal();

    @Inject
    public NingAsyncHttpExitStartInterceptor(ATEPConstructorArgs args) {
        super(args);
    }

    /**
     * The AsyncHandler, the second argument.
     */
    @Override
    protected Object getPayload(Object invokedObject, Object returnValue, Object[] paramValues) {
        // Fewer than two arguments give no payload rather than an index error.
        if (paramValues == null || paramValues.length < 2) {
            return null;
        }
        // The AsyncHandler is the key because the end rules fire on the handler's own onCompleted
        // and onThrowable, so start and end meet on the same object.
        return paramValues[1];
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

package com.fenvetra.ee.agent.appagent.services.transactionmonitor.okhttp;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AAsyncHttpExitPointStartInterceptor;
import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Start of an async OkHttp 3/4 call (Call.enqueue(callback)): records the call under the Call, which the end interceptor gets back in the callback (onResponse/onFailure(call, ...)).
 */
@Singleton
public class OkHttpV3AndV4AsyncExitStartInterceptor extends AAsyncHttpExitPointStartInterceptor {

    private static final String NAME = "com.fenvetra.OkHttpV3AndV4AsyncExitStartInterceptor";
    private static final String DESCRIPTION = "exit.OkHttpV3AndV4AsyncExitStartInterceptor";
    /**
     * The id is the registry enum's ordinal, so it follows the declaration order of the Id
     * constants.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.OkHttpV3AndV4AsyncExitStartInterceptor.ordinal();

    @Inject
    public OkHttpV3AndV4AsyncExitStartInterceptor(ATEPConstructorArgs args) {
        super(args);
    }

    /**
     * The Call being enqueued.
     */
    @Override
    protected Object getPayload(Object invokedObject, Object returnValue, Object[] paramValues) {
        // The Call itself is the payload, because the end interceptor gets the same Call back in
        // onResponse or onFailure and finds the recorded call by it. Returning any other object
        // would break that lookup.
        return invokedObject;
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

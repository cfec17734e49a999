package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.sprayio;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AAsyncHttpExitPointStartInterceptor;
import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Start of an async spray-client call: records the call under its request.
 */
@Singleton
public class AsyncSprayExitStartInterceptor extends AAsyncHttpExitPointStartInterceptor {

    private static final String NAME = "com.fenvetra.AsyncSprayExitStartInterceptor";
    private static final String DESCRIPTION = "exit.AsyncSprayExitStartInterceptor";
    /**
     * The id is the enum ordinal, as for the end interceptor, so the enum order fixes it.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.AsyncSprayExitStartInterceptor.ordinal();

    @Inject
    public AsyncSprayExitStartInterceptor(ATEPConstructorArgs args) {
        // Recording the call is left wholly to the base class; this class only adds its identity.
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

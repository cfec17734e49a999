package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.akkahttp;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AAsyncHttpExitPointStartInterceptor;
import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Start of an async Akka HTTP client call (HttpExt.singleRequest(request, ...)): records the call under its request.
 */
@Singleton
public class AsyncAkkaHttpExitStartInterceptor extends AAsyncHttpExitPointStartInterceptor {

    private static final String NAME = "com.fenvetra.AsyncAkkaHttpExitStartInterceptor";
    private static final String DESCRIPTION = "exit.AsyncAkkaHttpExitStartInterceptor";
    /**
     * The id is the ordinal of this constant in FastInterceptorClassRegistry.Id, so it depends on
     * the enum's declaration order.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.AsyncAkkaHttpExitStartInterceptor.ordinal();

    @Inject
    public AsyncAkkaHttpExitStartInterceptor(ATEPConstructorArgs args) {
        // Start handling comes entirely from the base class. This class only adds its id, name and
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

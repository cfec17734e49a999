package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.ribbon;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AAsyncHttpExitPointStartInterceptor;
import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Start of an async Ribbon (RxNetty) HTTP call: records the call under its request.
 */
@Singleton
public class AsyncRibbonExitPointStartInterceptor extends AAsyncHttpExitPointStartInterceptor {

    private static final String NAME = "com.fenvetra.AsyncRibbonExitPointStartInterceptor";
    private static final String DESCRIPTION = "exit.AsyncRibbonExitPointStartInterceptor";
    /**
     * The id is the ordinal of the registry enum constant, so it changes if that enum is
     * reordered.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.AsyncRibbonExitPointStartInterceptor.ordinal();

    @Inject
    public AsyncRibbonExitPointStartInterceptor(ATEPConstructorArgs args) {
        // No payload or context is overridden, so what the call is recorded under comes entirely
        // from the base class.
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

package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.ribbon;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFTEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AAsyncHttpExitPointEndInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitADDRegInfoRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitADDRegistrar;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;
import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * End of an async Ribbon (RxNetty) HTTP call: reports the exit call, timed from its start, against the host recorded then.
 */
@Singleton
public class AsyncRibbonExitPointEndInterceptor extends AAsyncHttpExitPointEndInterceptor {

    private static final String NAME = "com.fenvetra.AsyncRibbonExitPointEndInterceptor";
    private static final String DESCRIPTION = "exit.AsyncRibbonExitPointEndInterceptor";
    /**
     * The id is the ordinal of the registry enum constant, so it changes if that enum is
     * reordered.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.AsyncRibbonExitPointEndInterceptor.ordinal();

    @Inject
    public AsyncRibbonExitPointEndInterceptor(AFTEPConstructorArgs args, AsyncExitADDRegInfoRegistry asyncExitADDRegInfoRegistry,
                  AsyncExitADDRegistrar exitADDRegistrar, SensitiveDataScrubber sensitiveDataScrubber) {
        // The Ribbon entry is taken from the registry here; the other arguments pass to the base
        // class unchanged.
        super(args, exitADDRegistrar, sensitiveDataScrubber, asyncExitADDRegInfoRegistry.getRibbonADDRegInfo());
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

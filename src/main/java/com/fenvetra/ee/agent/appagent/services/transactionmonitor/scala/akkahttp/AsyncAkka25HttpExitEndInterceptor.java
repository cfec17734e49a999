package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.akkahttp;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFTEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AAsyncHttpExitPointEndInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitADDRegInfoRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitADDRegistrar;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;
import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * End of an async Akka HTTP 10.1+ (Akka 2.5) client call: reports the exit call, timed from its start, when the response future completes.
 */
@Singleton
public class AsyncAkka25HttpExitEndInterceptor extends AAsyncHttpExitPointEndInterceptor {

    private static final String NAME = "com.fenvetra.AsyncAkka25HttpExitEndInterceptor";
    private static final String DESCRIPTION = "exit.AsyncAkka25HttpExitEndInterceptor";
    /**
     * The enum ordinal is the id, so its place in the registry enum must not change.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.AsyncAkka25HttpExitEndInterceptor.ordinal();

    @Inject
    public AsyncAkka25HttpExitEndInterceptor(AFTEPConstructorArgs args, AsyncExitADDRegInfoRegistry asyncExitADDRegInfoRegistry,
                  AsyncExitADDRegistrar exitADDRegistrar, SensitiveDataScrubber sensitiveDataScrubber) {
        // Uses the registry's Akka HTTP registration info. Timing and reporting of the exit call
        // are left to the base class.
        super(args, exitADDRegistrar, sensitiveDataScrubber, asyncExitADDRegInfoRegistry.getAkkaHTTPADDRegInfo());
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

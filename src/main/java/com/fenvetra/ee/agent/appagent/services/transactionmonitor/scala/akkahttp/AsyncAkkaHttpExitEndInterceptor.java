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
 * End of an async Akka HTTP client call: reports the exit call, timed from its start, when the response future completes.
 */
@Singleton
public class AsyncAkkaHttpExitEndInterceptor extends AAsyncHttpExitPointEndInterceptor {

    private static final String NAME = "com.fenvetra.AsyncAkkaHttpExitEndInterceptor";
    private static final String DESCRIPTION = "exit.AsyncAkkaHttpExitEndInterceptor";
    /**
     * The id is this constant's ordinal in FastInterceptorClassRegistry.Id, so it follows the
     * enum's declaration order. Reordering the constants changes the id this interceptor is bound
     * under.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.AsyncAkkaHttpExitEndInterceptor.ordinal();

    @Inject
    public AsyncAkkaHttpExitEndInterceptor(AFTEPConstructorArgs args, AsyncExitADDRegInfoRegistry asyncExitADDRegInfoRegistry,
                  AsyncExitADDRegistrar exitADDRegistrar, SensitiveDataScrubber sensitiveDataScrubber) {
        // All end handling is inherited. This class differs from the other async exit ends only in
        // passing the registry's Akka HTTP registration info, so exits ended here are registered
        // with Akka HTTP's info.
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

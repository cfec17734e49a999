package com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.http.exit;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFTEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AAsyncHttpExitPointEndInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitADDRegInfoRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitADDRegistrar;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;
import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * End of a Vert.x HTTP client request: reports the exit call, timed from its start, when the request's response handler runs.
 */
@Singleton
public class AsyncVertxHttpExitPointEndInterceptor extends AAsyncHttpExitPointEndInterceptor {

    private static final String NAME = "com.fenvetra.AsyncVertxHttpExitPointEndInterceptor";
    private static final String DESCRIPTION = "exit.AsyncVertxHttpExitPointEndInterceptor";
    /**
     * The id is the ordinal of this interceptor's entry in the fast interceptor registry enum.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.AsyncVertxHttpExitPointEndInterceptor.ordinal();

    @Inject
    public AsyncVertxHttpExitPointEndInterceptor(AFTEPConstructorArgs args, AsyncExitADDRegInfoRegistry asyncExitADDRegInfoRegistry,
                  AsyncExitADDRegistrar exitADDRegistrar, SensitiveDataScrubber sensitiveDataScrubber) {
        // This takes the Vert.x HTTP registration info from the registry, so the exit call is
        // registered as a Vert.x HTTP one and not as another async HTTP client.
        super(args, exitADDRegistrar, sensitiveDataScrubber, asyncExitADDRegInfoRegistry.getVertxHTTPADDRegInfo());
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

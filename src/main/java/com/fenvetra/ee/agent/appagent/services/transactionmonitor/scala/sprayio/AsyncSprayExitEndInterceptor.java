/*
 * Connects the shared async HTTP exit-end handling to spray-client. The constructor hands the
 * injected collaborators and the spray registration info to the base class. The overrides return
 * fixed identifying constants.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.sprayio;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFTEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AAsyncHttpExitPointEndInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitADDRegInfoRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitADDRegistrar;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;
import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * End of an async spray-client call: reports the exit call, timed from its start, when the response arrives.
 */
@Singleton
public class AsyncSprayExitEndInterceptor extends AAsyncHttpExitPointEndInterceptor {

    private static final String NAME = "com.fenvetra.AsyncSprayExitEndInterceptor";
    private static final String DESCRIPTION = "exit.AsyncSprayExitEndInterceptor";
    /**
     * The value is this entry's position in the FastInterceptorClassRegistry.Id enum, so
     * reordering that enum changes what getInterceptorId returns.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.AsyncSprayExitEndInterceptor.ordinal();

    @Inject
    public AsyncSprayExitEndInterceptor(AFTEPConstructorArgs args, AsyncExitADDRegInfoRegistry asyncExitADDRegInfoRegistry,
                  AsyncExitADDRegistrar exitADDRegistrar, SensitiveDataScrubber sensitiveDataScrubber) {
        // The spray-specific registration info is read from the registry once, here, and kept by
        // the base class.
        super(args, exitADDRegistrar, sensitiveDataScrubber, asyncExitADDRegInfoRegistry.getSprayHTTPADDRegInfo());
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

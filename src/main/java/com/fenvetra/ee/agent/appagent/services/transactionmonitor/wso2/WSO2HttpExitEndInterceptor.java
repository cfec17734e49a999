package com.fenvetra.ee.agent.appagent.services.transactionmonitor.wso2;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFTEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AAsyncHttpExitPointEndInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitADDRegInfoRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitADDRegistrar;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;
import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * End of an outgoing WSO2 HTTP call: reports the exit call, timed from its start, when the response is received.
 */
@Singleton
public class WSO2HttpExitEndInterceptor extends AAsyncHttpExitPointEndInterceptor {

    private static final String NAME = "com.fenvetra.WSO2HttpExitEndInterceptor";
    private static final String DESCRIPTION = "exit.WSO2HttpExitEndInterceptor";
    /**
     * The id is the ordinal of this class's entry in the registry's Id enum, so reordering that
     * enum changes it.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.WSO2HttpExitEndInterceptor.ordinal();

    /**
     * This is built by the injector, so the registries and the scrubber arrive as the injector's
     * instances.
     */
    @Inject
    public WSO2HttpExitEndInterceptor(AFTEPConstructorArgs args, AsyncExitADDRegInfoRegistry asyncExitADDRegInfoRegistry,
                  AsyncExitADDRegistrar exitADDRegistrar, SensitiveDataScrubber sensitiveDataScrubber) {
        // Only the WSO2 registration info is taken from the async exit registry and passed on; the
        // rest of the registry is not kept.
        super(args, exitADDRegistrar, sensitiveDataScrubber, asyncExitADDRegInfoRegistry.getWso2AddRegInfo());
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

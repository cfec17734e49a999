package com.fenvetra.ee.agent.appagent.services.transactionmonitor.micronaut;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFTEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitADDRegInfoRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitADDRegistrar;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Exit point of a Micronaut HTTP client streaming call (DefaultHttpClient.dataStream/jsonStream(request, ...), the request being the first argument): the correlation header, carrying the async exit's ADD id, is added to the request before it is sent.
 */
@Singleton
public class MicronautStreamHttpExitInterceptor extends MicronautSendHttpExitInterceptor {
    private static final String INTERCEPTOR = "MicronautStreamHttpExitInterceptor";
    private static final String NAME = "com.fenvetra." + INTERCEPTOR;
    private static final String DESC = "exit.micronaut.http." + INTERCEPTOR;
    private static final int ID = FastInterceptorClassRegistry.Id.MicronautStreamHttpExitInterceptor.ordinal();
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.micronaut." + INTERCEPTOR);

    @Inject
    public MicronautStreamHttpExitInterceptor(AFTEPConstructorArgs args, AsyncExitADDRegInfoRegistry exitADDRegInfoRegistry,
                                     AsyncExitADDRegistrar exitADDRegistrar, MicronautHttpRequestReflector requestReflector,
                                     SensitiveDataScrubber sensitiveDataScrubber) {
        // This class's logger goes up the chain, so stream calls log under their own name.
        super(args, exitADDRegInfoRegistry, exitADDRegistrar, requestReflector, sensitiveDataScrubber, logger);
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
        return DESC;
    }
}

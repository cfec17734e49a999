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
 * Exit point of a Micronaut HTTP client exchange (DefaultHttpClient.exchange(request, ...), the request being the first argument): the correlation header, carrying the async exit's ADD id, is added to the request before it is sent.
 */
@Singleton
public class MicronautSendHttpExitInterceptor extends AMicronautHttpExitInterceptor {
    private static final String INTERCEPTOR = "MicronautSendHttpExitInterceptor";
    private static final String NAME = "com.fenvetra." + INTERCEPTOR;
    private static final String DESC = "exit.micronaut.http." + INTERCEPTOR;
    private static final int ID = FastInterceptorClassRegistry.Id.MicronautSendHttpExitInterceptor.ordinal();
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.micronaut." + INTERCEPTOR);

    @Inject
    public MicronautSendHttpExitInterceptor(AFTEPConstructorArgs args, AsyncExitADDRegInfoRegistry exitADDRegInfoRegistry,
                                     AsyncExitADDRegistrar exitADDRegistrar, MicronautHttpRequestReflector requestReflector,
                                     SensitiveDataScrubber sensitiveDataScrubber) {
        // The public constructor uses this class's own logger.
        this(args, exitADDRegInfoRegistry, exitADDRegistrar, requestReflector, sensitiveDataScrubber, logger);
    }

    /**
     * For the other client calls that send the request given first, each with its own logger.
     */
    protected MicronautSendHttpExitInterceptor(AFTEPConstructorArgs args, AsyncExitADDRegInfoRegistry exitADDRegInfoRegistry,
                                     AsyncExitADDRegistrar exitADDRegistrar, MicronautHttpRequestReflector requestReflector,
                                     SensitiveDataScrubber sensitiveDataScrubber, IADLogger logger) {
        // Subclasses pass their own logger, so each client call logs under its own name.
        super(args, exitADDRegInfoRegistry, exitADDRegistrar, requestReflector, sensitiveDataScrubber, logger);
    }

    /**
     * The request (or the publisher holding it), the first argument.
     */
    @Override
    protected Object getRequestWrapper(Object invokedObject, Object[] paramValues) {
        // Null when there are no arguments; the request is always the first argument.
        return paramValues == null || paramValues.length == 0 ? null : paramValues[0];
    }

    @Override
    protected boolean isAsync() {
        // The exit is tracked as async, because the call returns before its response arrives.
        return true;
    }

    @Override
    protected boolean isResponseTimeAndErrorReporter() {
        // Response time and errors are not reported from this interceptor.
        return false;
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

package com.fenvetra.ee.agent.appagent.services.transactionmonitor.micronaut;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFTEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AAsyncHttpExitPointEndInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitADDRegInfoRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitADDRegistrar;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;
import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * End of a Micronaut HTTP client call: reports the exit call, timed from its start, when the response or error reaches the client's subscriber.
 */
@Singleton
public class MicronautAsyncHttpExitEndInterceptor extends AAsyncHttpExitPointEndInterceptor {

    private static final String NAME = "com.fenvetra.MicronautAsyncHttpExitEndInterceptor";
    private static final String DESCRIPTION = "exit.MicronautAsyncHttpExitEndInterceptor";
    /**
     * The ordinal of the registry's Id constant. Reordering those constants changes this id.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.MicronautAsyncHttpExitEndInterceptor.ordinal();

    private final MicronautHttpRequestReflector requestReflector;

    @Inject
    public MicronautAsyncHttpExitEndInterceptor(AFTEPConstructorArgs args, AsyncExitADDRegInfoRegistry asyncExitADDRegInfoRegistry,
                  AsyncExitADDRegistrar exitADDRegistrar, SensitiveDataScrubber sensitiveDataScrubber, MicronautHttpRequestReflector requestReflector) {
        // The registry's Micronaut entry is passed, so the base class works with the information
        // registered for Micronaut.
        super(args, exitADDRegistrar, sensitiveDataScrubber, asyncExitADDRegInfoRegistry.getMicronautADDInfo());
        this.requestReflector = requestReflector;
    }

    /**
     * The request the response belongs to, the first argument.
     */
    @Override
    protected Object getPayload(Object invokedObject, Object[] paramValues, Object returnValue, int transformationId) {
        // With no arguments there is no request, and null is returned as the payload.
        if (paramValues == null || paramValues.length == 0) {
            return null;
        }
        // The first argument is a wrapper. The reflector unwraps it to the request itself.
        return requestReflector.getRequestFromWrapper(paramValues[0]);
    }

    /**
     * The host is built from the request itself.
     */
    @Override
    protected Object findHost(Object payload) {
        // The host comes from the request payload, not from the invoked object.
        return requestReflector.createHttpHost(payload);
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

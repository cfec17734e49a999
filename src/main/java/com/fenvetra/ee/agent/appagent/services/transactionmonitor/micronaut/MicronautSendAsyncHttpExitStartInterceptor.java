package com.fenvetra.ee.agent.appagent.services.transactionmonitor.micronaut;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AAsyncHttpExitPointStartInterceptor;
import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Start of a Micronaut HTTP client exchange: records the call under its request, which the end interceptor gets back when the response (or error) is delivered.
 */
@Singleton
public class MicronautSendAsyncHttpExitStartInterceptor extends AAsyncHttpExitPointStartInterceptor {

    private static final String NAME = "com.fenvetra.MicronautSendAsyncHttpExitStartInterceptor";
    private static final String DESCRIPTION = "exit.MicronautSendAsyncHttpExitStartInterceptor";
    private static final int ID = FastInterceptorClassRegistry.Id.MicronautSendAsyncHttpExitStartInterceptor.ordinal();
    private final MicronautHttpRequestReflector requestReflector;

    @Inject
    public MicronautSendAsyncHttpExitStartInterceptor(ATEPConstructorArgs args, MicronautHttpRequestReflector requestReflector) {
        super(args);
        this.requestReflector = requestReflector;
    }

    /**
     * The request, the first argument.
     */
    @Override
    protected Object getPayload(Object invokedObject, Object returnValue, Object[] paramValues) {
        // Without arguments there is no request, so nothing is recorded.
        if (paramValues == null || paramValues.length == 0) {
            return null;
        }
        // The first argument may be the request or a wrapper around it; it is unwrapped here.
        return requestReflector.getRequestFromWrapper(paramValues[0]);
    }

    @Override
    public Object getContext(Object invokedObject, Object[] paramValues, Object returnValue) {
        Object request = getPayload(invokedObject, returnValue, paramValues);
        // Null when there is no request, or when its URI is not absolute.
        return request == null ? null : requestReflector.createHttpHost(request);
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

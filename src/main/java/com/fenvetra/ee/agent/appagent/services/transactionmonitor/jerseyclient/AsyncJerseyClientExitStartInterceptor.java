package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jerseyclient;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AAsyncHttpExitPointStartInterceptor;
import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Start of an async Jersey 2+ client call (ClientRuntime.submit(request, callback)): records the call under its ClientRequest, which the end interceptor gets back from the response.
 */
@Singleton
public class AsyncJerseyClientExitStartInterceptor extends AAsyncHttpExitPointStartInterceptor {

    private static final String NAME = "com.fenvetra.AsyncJerseyClientExitStartInterceptor";
    private static final String DESCRIPTION = "exit.AsyncJerseyClientExitStartInterceptor";
    /**
     * Ordinal of the registry entry, so the order of that enum fixes this id.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.AsyncJerseyClientExitStartInterceptor.ordinal();
    private final JerseyClientReflector reflector;

    @Inject
    public AsyncJerseyClientExitStartInterceptor(ATEPConstructorArgs args, JerseyClientReflector reflector) {
        super(args);
        this.reflector = reflector;
    }

    /**
     * The ClientRequest of the call.
     */
    @Override
    protected Object getPayload(Object invokedObject, Object returnValue, Object[] paramValues) {
        // Must be the ClientRequest the end interceptor gets from the response, since the call is
        // found again by it.
        return reflector.getRequestContext(paramValues);
    }

    @Override
    public Object getContext(Object invokedObject, Object[] paramValues, Object returnValue) {
        // No request found gives a null context.
        Object request = reflector.getRequestContext(paramValues);
        return request == null ? null : reflector.getHttpHostInfoFromRequestInfo(request);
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

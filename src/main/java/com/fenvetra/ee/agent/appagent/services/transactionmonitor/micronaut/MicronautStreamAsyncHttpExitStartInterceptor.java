package com.fenvetra.ee.agent.appagent.services.transactionmonitor.micronaut;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;
import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Start of a Micronaut HTTP client streaming call: records the call under its request, which the end interceptor gets back when the stream completes.
 */
@Singleton
public class MicronautStreamAsyncHttpExitStartInterceptor extends MicronautSendAsyncHttpExitStartInterceptor {

    private static final String NAME = "com.fenvetra.MicronautStreamAsyncHttpExitStartInterceptor";
    private static final String DESCRIPTION = "exit.MicronautStreamAsyncHttpExitStartInterceptor";
    private static final int ID = FastInterceptorClassRegistry.Id.MicronautStreamAsyncHttpExitStartInterceptor.ordinal();

    @Inject
    public MicronautStreamAsyncHttpExitStartInterceptor(ATEPConstructorArgs args, MicronautHttpRequestReflector requestReflector) {
        // Payload and context (the request and its HTTPHost) come from the parent; only the id,
        // name and description differ.
        super(args, requestReflector);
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

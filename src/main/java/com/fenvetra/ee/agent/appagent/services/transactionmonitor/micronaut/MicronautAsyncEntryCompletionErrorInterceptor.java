package com.fenvetra.ee.agent.appagent.services.transactionmonitor.micronaut;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.ThreadLocalManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.AAsyncHttpEntryCompletionInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncPayloadContextMap;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncTransactionUtil;
import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Ends the transaction of a Micronaut HTTP server request whose handling failed, when the error response is written.
 */
@Singleton
public class MicronautAsyncEntryCompletionErrorInterceptor extends AAsyncHttpEntryCompletionInterceptor {
    /**
     * INTERCEPTOR builds both NAME and DESC, so renaming it changes both.
     */
    private static final String INTERCEPTOR = "MicronautAsyncEntryCompletionErrorInterceptor";
    private static final String NAME = "com.fenvetra." + INTERCEPTOR;
    private static final String DESC = "entry." + INTERCEPTOR;
    /**
     * The ordinal of the registry's Id constant. Reordering those constants changes this id.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.MicronautAsyncEntryCompletionErrorInterceptor.ordinal();

    @Inject
    public MicronautAsyncEntryCompletionErrorInterceptor(AsyncPayloadContextMap asyncPayloadContextMap, AsyncTransactionUtil asyncTransactionUtil,
                  MicronautHttpResponseReflector responseReflector, ThreadLocalManager threadLocalManager) {
        // Same arguments as the full-response and chunk completion interceptors. Only the names
        // and the registry id differ between the three.
        super(asyncPayloadContextMap, asyncTransactionUtil, responseReflector, threadLocalManager, 0, 1);
    }

    public int getInterceptorId() {
        return ID;
    }

    @Override
    public String getName() {
        return NAME;
    }

    public String getDescription() {
        return DESC;
    }
}

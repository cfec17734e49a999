package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.webflux.reactor.netty;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.ThreadLocalManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.AAsyncHttpEntryCompletionInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncPayloadContextMap;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncTransactionUtil;
import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Ends the transaction of a Reactor Netty (WebFlux) HTTP server request when its response is sent (the server operations' final flush), on whichever thread does it.
 */
@Singleton
public class ReactorNettyAsyncEntryCompletionInterceptor extends AAsyncHttpEntryCompletionInterceptor {
    private static final String INTERCEPTOR = "ReactorNettyAsyncEntryCompletionInterceptor";
    /**
     * NAME and DESC are built from INTERCEPTOR:
     * "com.fenvetra.ReactorNettyAsyncEntryCompletionInterceptor" and
     * "entry.ReactorNettyAsyncEntryCompletionInterceptor".
     */
    private static final String NAME = "com.fenvetra." + INTERCEPTOR;
    private static final String DESC = "entry." + INTERCEPTOR;
    /**
     * ID is an enum ordinal, so it changes if FastInterceptorClassRegistry.Id is reordered.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.ReactorNettyAsyncEntryCompletionInterceptor.ordinal();

    @Inject
    public ReactorNettyAsyncEntryCompletionInterceptor(AsyncPayloadContextMap asyncPayloadContextMap, AsyncTransactionUtil asyncTransactionUtil,
                  ReactorNettyHttpResponseReflector responseReflector, ThreadLocalManager threadLocalManager) {
        // INVOKED_OBJECT is given for both trailing arguments because the intercepted
        // HttpServerOperations is the request and the response of the exchange at once.
        super(asyncPayloadContextMap, asyncTransactionUtil, responseReflector, threadLocalManager, INVOKED_OBJECT, INVOKED_OBJECT);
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

package com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.http.entry;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.ThreadLocalManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.AAsyncHttpEntryCompletionInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncPayloadContextMap;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncTransactionUtil;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4.NettyV4HttpResponseReflector;
import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Ends the transaction of a Vert.x HTTP server request when its response is ended.
 */
@Singleton
public class VertxHttpEntryCompletionInterceptor extends AAsyncHttpEntryCompletionInterceptor {
    private static final String INTERCEPTOR = "VertxHttpEntryCompletionInterceptor";
    private static final String NAME = "com.fenvetra." + INTERCEPTOR;
    private static final String DESC = "entry." + INTERCEPTOR;
    private static final int ID = FastInterceptorClassRegistry.Id.VertxHttpEntryCompletionInterceptor.ordinal();

    @Inject
    public VertxHttpEntryCompletionInterceptor(AsyncPayloadContextMap asyncPayloadContextMap, AsyncTransactionUtil asyncTransactionUtil,
                  NettyV4HttpResponseReflector responseReflector, ThreadLocalManager threadLocalManager) {
        // Both locators are INVOKED_OBJECT: the response whose end is intercepted is the same
        // object the entry side returned as its async payload, request.response().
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

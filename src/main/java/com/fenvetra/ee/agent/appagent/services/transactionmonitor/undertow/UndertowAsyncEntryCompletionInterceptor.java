/*
 * Completion interceptor for methods whose first argument is the HTTP exchange. Both payload and
 * response object are taken from paramValues[0], so the base class treats one argument as both the
 * async key and the response. There is no state beyond what the constructor hands to the
 * superclass.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.undertow;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.ThreadLocalManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AAsyncContextCustomHttpCompletionInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncPayloadContextMap;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncTransactionUtil;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Completion interceptor that takes the payload and the response object
 * from the first parameter of the intercepted method.
 */
@Singleton
public class UndertowAsyncEntryCompletionInterceptor extends AAsyncContextCustomHttpCompletionInterceptor {

    /**
     * The ordinal of this class's FastInterceptorClassRegistry.Id constant, so it shifts if that
     * enum is reordered.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.UndertowAsyncEntryCompletionInterceptor.ordinal();

    private static final String INTERCEPTOR = "UndertowAsyncEntryCompletionInterceptor";

    private static final String NAME = "com.fenvetra.undertow." + INTERCEPTOR;

    private static final String DESCRIPTION = "entry." + INTERCEPTOR;

    /**
     * All four dependencies go straight to the superclass. Nothing is stored here.
     */
    @Inject
    public UndertowAsyncEntryCompletionInterceptor(AsyncPayloadContextMap asyncPayloadContextMap,
            AsyncTransactionUtil transactionUtil, UndertowHttpResponseReflector undertowHttpResponseReflector, ThreadLocalManager threadLocalManager) {
        super(asyncPayloadContextMap, transactionUtil, undertowHttpResponseReflector, threadLocalManager);
    }

    @Override
    protected Object getPayload(Object invokedObject, Object[] paramValues) {
        // The intercepted method must take at least one argument, or this throws
        // ArrayIndexOutOfBoundsException. A null first argument yields a null payload.
        return paramValues[0];
    }

    public int getInterceptorId() {
        return ID;
    }

    @Override
    public String getName() {
        return NAME;
    }

    public String getDescription() {
        return DESCRIPTION;
    }

    @Override
    protected Object getHttpResponseObject(Object invokedObject, Object[] paramValues) {
        // paramValues[0] should be the http exchange object
        return paramValues[0];
    }

}

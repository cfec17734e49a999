/*
 * Ends async HTTP transaction tracking for the Quarkus path by supplying two choices to the
 * completion logic of AAsyncContextCustomHttpCompletionInterceptor: the intercepted object is
 * returned both as the payload and as the HTTP response. The constructor passes its four
 * dependencies straight to the superclass. The remaining methods return the fixed id, name and
 * description.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.quarkus.resteasy;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.ThreadLocalManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AAsyncContextCustomHttpCompletionInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncPayloadContextMap;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncTransactionUtil;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Completes the async HTTP transaction; the intercepted object serves
 * as both the payload and the http response.
 */
@Singleton
public class QuarkusAsyncEntryEndInterceptor extends AAsyncContextCustomHttpCompletionInterceptor {

    /**
     * Comes from the enum constant's ordinal, so the value shifts if constants are added or
     * reordered before it in FastInterceptorClassRegistry.Id.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.QuarkusAsyncEntryEndInterceptor.ordinal();

    @Inject
    public QuarkusAsyncEntryEndInterceptor(
            AsyncPayloadContextMap asyncPayloadContextMap,
            AsyncTransactionUtil atu,
            QuarkusResponseReflector quarkusResponseReflector,
            ThreadLocalManager threadLocalManager) {
        super(asyncPayloadContextMap, atu, quarkusResponseReflector, threadLocalManager);
    }

    /**
     * No parameter is read here, so paramValues may be empty.
     */
    @Override
    protected Object getPayload(Object invokedObject, Object[] paramValues) {
        return invokedObject;
    }

    @Override
    protected Object getHttpResponseObject(Object invokedObject, Object[] paramValues) {
        //use the response obj from payload itself.
        return invokedObject;
    }

    public int getInterceptorId() {
        return ID;
    }

    @Override
    public String getName() {
        return "com.fenvetra.QuarkusAsyncEntryEndInterceptor";
    }

    public String getDescription() {
        return "entry.QuarkusAsyncEntryEndInterceptor";
    }
}

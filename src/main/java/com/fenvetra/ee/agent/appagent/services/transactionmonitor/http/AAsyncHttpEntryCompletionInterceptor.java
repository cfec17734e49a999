package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http;

import com.fenvetra.ee.agent.appagent.services.ThreadLocalManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AAsyncContextCustomHttpCompletionInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AAsyncCustomHttpResponseReflector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncPayloadContextMap;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncTransactionUtil;

/**
 * Ends the transaction of an async HTTP entry when its response is sent: the object the entry
 * stashed its transaction under, and the response, are each the invoked object or an argument, as
 * the subclass says.
 */
public abstract class AAsyncHttpEntryCompletionInterceptor extends AAsyncContextCustomHttpCompletionInterceptor {

    /** The invoked object rather than an argument. */
    protected static final int INVOKED_OBJECT = -1;
    /** No object at all. */
    protected static final int NONE = -2;

    /**
     * Non-negative values are argument positions; the negative constants INVOKED_OBJECT and NONE
     * cannot clash with them.
     */
    private final int payloadIndex;
    private final int responseIndex;

    /**
     * @param payloadIndex  the argument the transaction was stashed under, or {@link #INVOKED_OBJECT}
     * @param responseIndex the argument that is the response, {@link #INVOKED_OBJECT} or {@link #NONE}
     */
    protected AAsyncHttpEntryCompletionInterceptor(AsyncPayloadContextMap asyncPayloadContextMap, AsyncTransactionUtil asyncTransactionUtil,
                                                   AAsyncCustomHttpResponseReflector responseReflector, ThreadLocalManager threadLocalManager,
                                                   int payloadIndex, int responseIndex) {
        super(asyncPayloadContextMap, asyncTransactionUtil, responseReflector, threadLocalManager);
        this.payloadIndex = payloadIndex;
        this.responseIndex = responseIndex;
    }

    /**
     * The object the entry stashed its transaction under.
     */
    @Override
    protected Object getPayload(Object invokedObject, Object[] paramValues) {
        // select treats this index the same way as the response index, so NONE here would also
        // give null.
        return select(payloadIndex, invokedObject, paramValues);
    }

    @Override
    protected Object getHttpResponseObject(Object invokedObject, Object[] paramValues) {
        return select(responseIndex, invokedObject, paramValues);
    }

    private static Object select(int index, Object invokedObject, Object[] paramValues) {
        // This is checked first, so the invoked object is returned even when paramValues is null.
        if (index == INVOKED_OBJECT) {
            return invokedObject;
        }
        // Checked before indexing: no arguments, or a position past the end, gives null. Example:
        // index 2 with two arguments gives null.
        if (index == NONE || paramValues == null || paramValues.length <= index) {
            return null;
        }
        return paramValues[index];
    }
}

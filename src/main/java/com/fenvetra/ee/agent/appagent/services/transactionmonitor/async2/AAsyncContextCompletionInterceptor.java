package com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2;

import com.fenvetra.ee.agent.appagent.services.bciengine.AFastTrackedMethodInterceptor;

/**
 * Put on the method that completes an asynchronous request: it finds the transaction registered
 * under the request's payload when the method begins and completes it (with the error the method
 * threw, if any) when it ends.
 */
public abstract class AAsyncContextCompletionInterceptor extends AFastTrackedMethodInterceptor
{
    protected final AsyncPayloadContextMap asyncPayloadContextMap;
    protected final AsyncTransactionUtil transactionUtil;

    protected AAsyncContextCompletionInterceptor(AsyncPayloadContextMap asyncPayloadContextMap,
                                                 AsyncTransactionUtil transactionUtil)
    {
        this.asyncPayloadContextMap = asyncPayloadContextMap;
        this.transactionUtil = transactionUtil;
    }

    @Override
    public boolean shouldCallOnMethodEnd()
    {
        // This must return true, or the transaction found at begin would never be completed.
        return true;
    }

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues,
                                       int transformationId)
    {
        Object payload = getPayload(invokedObject, paramValues);
        if (payload == null)
        {
            return null;
        }
        // The context found here reaches onMethodEndTracked as its state. A payload with no
        // registered transaction gives null, and the end then does nothing.
        return asyncPayloadContextMap.get(payload);
    }

    @Override
    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName,
                                   Object[] paramValues, Throwable thrownException, Object returnValue, int transformationId)
    {
        if (!(state instanceof AsyncTransactionContext))
        {
            return;
        }
        AsyncTransactionContext atc = (AsyncTransactionContext) state;
        // The entry is removed before completing, so the payload no longer maps to this
        // transaction. A repeated completion call then finds nothing and does nothing.
        asyncPayloadContextMap.remove(atc.getPayload());
        transactionUtil.completeAsyncTransaction(atc, thrownException);
    }

    /**
     * @return the object the transaction was registered under, or null
     */
    protected abstract Object getPayload(Object invokedObject, Object[] paramValues);
}

package com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.servlet3;

import com.fenvetra.ee.agent.appagent.services.bciengine.AFastTrackedMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncPayloadContextMap;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncTransactionUtil;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * On the servlet method a dispatched request reaches: takes over the transaction dispatched with
 * the request and completes it when the method returns, unless the method started asynchronous
 * processing again (then the new AsyncContext completes it).
 */
@Singleton
public class Servlet3AsyncDispatchConsumerInterceptor extends AFastTrackedMethodInterceptor
{
    protected final AsyncPayloadContextMap asyncPayloadContextMap;
    protected final AsyncTransactionUtil transactionUtil;

    @Inject
    public Servlet3AsyncDispatchConsumerInterceptor(AsyncPayloadContextMap asyncPayloadContextMap,
                                                    AsyncTransactionUtil transactionUtil)
    {
        this.asyncPayloadContextMap = asyncPayloadContextMap;
        this.transactionUtil = transactionUtil;
    }

    /**
     * Must stay true: completion happens in onMethodEndTracked.
     */
    @Override
    public boolean shouldCallOnMethodEnd()
    {
        return true;
    }

    /**
     * The request among the parameters that carries a dispatched transaction, or null.
     */
    protected Object findDispatchedRequest(Object[] paramValues)
    {
        if (paramValues == null)
        {
            return null;
        }
        // The first dispatched parameter wins.
        for (Object param : paramValues)
        {
            if (Servlet3AsyncDispatchProducerInterceptor.isDispatched(param))
            {
                return param;
            }
        }
        return null;
    }

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues,
                                       int transformationId)
    {
        // Taking the transaction removes it, so a nested call on the same request finds nothing
        // and does not complete it a second time. The transaction becomes this call's state.
        return Servlet3AsyncDispatchProducerInterceptor.takeDispatched(findDispatchedRequest(paramValues));
    }

    @Override
    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName,
                                   Object[] paramValues, Throwable thrownException, Object returnValue, int transformationId)
    {
        // No dispatched transaction was taken on entry, so this call has nothing to complete.
        if (!(state instanceof AsyncTransactionContext))
        {
            return;
        }
        AsyncTransactionContext atc = (AsyncTransactionContext) state;
        // started asynchronous processing again: the new AsyncContext completes the transaction
        if (asyncPayloadContextMap.containsTransaction(atc.getCtc()))
        {
            return;
        }
        // An exception thrown by the servlet method is reported as the transaction's error.
        transactionUtil.completeAsyncTransaction(atc, thrownException);
    }

    @Override
    public String getName()
    {
        return "com.fenvetra.Servlet3AsyncDispatchConsumerInterceptor";
    }

    @Override
    public String getDescription()
    {
        return "entry.servlet3.Servlet3AsyncDispatchConsumerInterceptor";
    }
}

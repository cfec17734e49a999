package com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.servlet3;

import com.fenvetra.ee.agent.appagent.services.bciengine.AFastTrackedMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncPayloadContextMap;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncTransactionContext;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * On AsyncContext.dispatch(...): the asynchronous transaction goes on in the servlet the request
 * is dispatched to; it is handed over from the AsyncContext to the request, where the dispatch
 * consumer picks it up.
 */
@Singleton
public class Servlet3AsyncDispatchProducerInterceptor extends AFastTrackedMethodInterceptor
{
    /** Requests dispatched and the transactions they carry on, by identity. */
    private static final Map<Object, AsyncTransactionContext> dispatched =
            Collections.synchronizedMap(new IdentityHashMap<Object, AsyncTransactionContext>());

    /**
     * Static, so every instance and the dispatch consumer share one map.
     */
    private final AsyncPayloadContextMap asyncPayloadContextMap;

    @Inject
    public Servlet3AsyncDispatchProducerInterceptor(AsyncPayloadContextMap asyncPayloadContextMap)
    {
        this.asyncPayloadContextMap = asyncPayloadContextMap;
    }

    /**
     * Takes the transaction dispatched with the request, or null.
     */
    static AsyncTransactionContext takeDispatched(Object request)
    {
        return request == null ? null : dispatched.remove(request);
    }

    static boolean isDispatched(Object request)
    {
        return request != null && dispatched.containsKey(request);
    }

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues,
                                       int transformationId)
    {
        // Removed so that a later complete() on the AsyncContext finds nothing and does not end
        // the transaction the dispatched request now carries.
        AsyncTransactionContext atc = asyncPayloadContextMap.remove(invokedObject);
        if (atc == null)
        {
            return null;
        }
        try
        {
            // The transaction is re-keyed from the AsyncContext to its request object, which the
            // dispatch consumer finds among the servlet method's parameters.
            Object request = ReflectionUtility.invokeSimpleGetter(invokedObject, "getRequest");
            if (request != null)
            {
                dispatched.put(request, atc);
            }
        }
        catch (ReflectionException e)
        {
            // the AsyncContext keeps the transaction
            asyncPayloadContextMap.put(invokedObject, atc);
        }
        return null;
    }

    /**
     * Nothing is done on return; the handover happens before dispatch runs.
     */
    @Override
    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName,
                                   Object[] paramValues, Throwable thrownException, Object returnValue, int transformationId)
    {
    }

    @Override
    public String getName()
    {
        return "com.fenvetra.Servlet3AsyncDispatchProducerInterceptor";
    }

    @Override
    public String getDescription()
    {
        return "entry.servlet3.Servlet3AsyncDispatchProducerInterceptor";
    }
}

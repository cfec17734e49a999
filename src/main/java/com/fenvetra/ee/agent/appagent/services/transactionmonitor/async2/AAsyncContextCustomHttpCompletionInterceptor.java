package com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2;

import com.fenvetra.ee.agent.appagent.services.ThreadLocalManager;

/**
 * Completes an asynchronous HTTP request, first writing on its response the headers and cookies
 * the transaction still has to send (end-user correlation and the like), through the framework's
 * response reflector.
 */
public abstract class AAsyncContextCustomHttpCompletionInterceptor extends AAsyncContextCompletionInterceptor
{
    protected final AAsyncCustomHttpResponseReflector responseReflector;
    protected final ThreadLocalManager threadLocalManager;

    protected AAsyncContextCustomHttpCompletionInterceptor(AsyncPayloadContextMap asyncPayloadContextMap,
                                                           AsyncTransactionUtil transactionUtil,
                                                           AAsyncCustomHttpResponseReflector responseReflector,
                                                           ThreadLocalManager threadLocalManager)
    {
        super(asyncPayloadContextMap, transactionUtil);
        this.responseReflector = responseReflector;
        this.threadLocalManager = threadLocalManager;
    }

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues,
                                       int transformationId)
    {
        // The base lookup runs first, so headers are written only for a request with a registered
        // transaction. They reach the response before the completing method runs.
        Object state = super.onMethodBeginTracked(invokedObject, className, methodName, paramValues, transformationId);
        // Without a reflector, no headers are written, but the state is still returned so the
        // transaction is completed at end.
        if (state instanceof AsyncTransactionContext && responseReflector != null)
        {
            AsyncTransactionContext atc = (AsyncTransactionContext) state;
            Object response = getHttpResponseObject(invokedObject, paramValues);
            // When no response object is found, headers and cookies are skipped and completion
            // still goes ahead.
            if (response != null)
            {
                responseReflector.addHeaders(atc.getResponseHeaders(), response);
                responseReflector.addCookies(atc.getResponseCookies(), response);
            }
        }
        return state;
    }

    /**
     * @return the response the request is completed with, or null
     */
    protected abstract Object getHttpResponseObject(Object invokedObject, Object[] paramValues);
}

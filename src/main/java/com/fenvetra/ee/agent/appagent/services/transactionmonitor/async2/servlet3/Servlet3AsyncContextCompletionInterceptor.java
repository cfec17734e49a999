package com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.servlet3;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AAsyncContextCompletionInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncPayloadContextMap;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncTransactionUtil;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * On AsyncContext.complete(): completes the transaction registered under the AsyncContext.
 */
@Singleton
public class Servlet3AsyncContextCompletionInterceptor extends AAsyncContextCompletionInterceptor
{
    @Inject
    public Servlet3AsyncContextCompletionInterceptor(AsyncPayloadContextMap asyncPayloadContextMap,
                                                     AsyncTransactionUtil transactionUtil)
    {
        super(asyncPayloadContextMap, transactionUtil);
    }

    /**
     * The invoked AsyncContext is the key: Servlet3AsyncEntryMarkerInterceptor registers the
     * transaction under the AsyncContext that startAsync returned.
     */
    @Override
    protected Object getPayload(Object invokedObject, Object[] paramValues)
    {
        return invokedObject;
    }

    @Override
    public String getName()
    {
        return "com.fenvetra.Servlet3AsyncContextCompletionInterceptor";
    }

    @Override
    public String getDescription()
    {
        return "entry.servlet3.Servlet3AsyncContextCompletionInterceptor";
    }
}

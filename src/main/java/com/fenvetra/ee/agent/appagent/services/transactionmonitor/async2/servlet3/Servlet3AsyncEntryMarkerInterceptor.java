package com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.servlet3;

import com.fenvetra.ee.agent.appagent.services.ThreadLocalManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AAsyncEntryMarkerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncPayloadContextMap;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncTransactionUtil;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * On ServletRequest.startAsync(): the request's transaction goes on asynchronously; it is
 * registered under the AsyncContext startAsync returns, which completes it.
 */
@Singleton
public class Servlet3AsyncEntryMarkerInterceptor extends AAsyncEntryMarkerInterceptor
{
    @Inject
    public Servlet3AsyncEntryMarkerInterceptor(AsyncConfiguration asyncConfiguration, AsyncPayloadContextMap asyncPayloadContextMap,
                                               AsyncTransactionUtil transactionUtil, ThreadLocalManager threadLocalManager)
    {
        super(asyncConfiguration, asyncPayloadContextMap, transactionUtil, threadLocalManager);
    }

    /**
     * Must stay true: the payload is startAsync's return value. Without it returnValue would
     * arrive null and nothing would be registered.
     */
    @Override
    public boolean shouldPassReturnValueToOnMethodEnd()
    {
        return true;
    }

    /**
     * Replaces the inherited end handling, so handleMarkAndProcess and getAsyncPayload are not
     * used here.
     */
    @Override
    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName,
                                   Object[] paramValues, Throwable thrownException, Object returnValue, int transformationId)
    {
        // A startAsync that threw or returned null gave no AsyncContext, so the transaction is not
        // marked.
        if (thrownException != null || returnValue == null || !asyncConfiguration.isEnabled())
        {
            return;
        }
        IBTContext btContext = threadLocalManager.heavyDutyExtractOrCreateBTContext();
        ICurrentTransactionContext ctc = btContext == null ? null : btContext.getCurrentTransaction();
        if (ctc != null)
        {
            // startAsync called again on the same request and returning the same AsyncContext
            // keeps the existing entry.
            transactionUtil.markTransactionAsync(ctc, returnValue, asyncPayloadContextMap);
        }
    }

    @Override
    protected Object getAsyncPayload(Object invokedObject, String methodName, Object[] paramValues, int transformationId)
    {
        // the payload is the AsyncContext returned by startAsync
        return null;
    }

    @Override
    public String getName()
    {
        return "com.fenvetra.Servlet3AsyncEntryMarkerInterceptor";
    }

    @Override
    public String getDescription()
    {
        return "entry.servlet3.Servlet3AsyncEntryMarkerInterceptor";
    }
}

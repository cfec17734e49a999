package com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2;

import com.fenvetra.ee.agent.appagent.services.ThreadLocalManager;
import com.fenvetra.ee.agent.appagent.services.bciengine.AFastTrackedMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;

/**
 * Put on the method of a framework that hands a request off to be completed later: when it
 * returns, the current transaction is marked asynchronous and registered under the object that
 * stands for the request (the subclass names it), so that a completion interceptor can end it.
 */
public abstract class AAsyncEntryMarkerInterceptor extends AFastTrackedMethodInterceptor
{
    /**
     * A null configuration counts as enabled in handleMarkAndProcess.
     */
    protected final AsyncConfiguration asyncConfiguration;
    protected final AsyncPayloadContextMap asyncPayloadContextMap;
    protected final AsyncTransactionUtil transactionUtil;
    protected final ThreadLocalManager threadLocalManager;

    protected AAsyncEntryMarkerInterceptor(AsyncConfiguration asyncConfiguration, AsyncPayloadContextMap asyncPayloadContextMap,
                                           AsyncTransactionUtil transactionUtil, ThreadLocalManager threadLocalManager)
    {
        this.asyncConfiguration = asyncConfiguration;
        this.asyncPayloadContextMap = asyncPayloadContextMap;
        this.transactionUtil = transactionUtil;
        this.threadLocalManager = threadLocalManager;
    }

    /**
     * Must stay true: marking happens only in onMethodEndTracked, which would otherwise never run.
     */
    @Override
    public boolean shouldCallOnMethodEnd()
    {
        return true;
    }

    /**
     * Nothing is needed on entry; the payload may exist only once the method has run.
     */
    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues,
                                       int transformationId)
    {
        return null;
    }

    @Override
    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName,
                                   Object[] paramValues, Throwable thrownException, Object returnValue, int transformationId)
    {
        // Runs whether or not the method threw; the thrown exception is not looked at here.
        handleMarkAndProcess(invokedObject, methodName, paramValues, transformationId);
    }

    /**
     * Marks the thread's current transaction asynchronous on the request's payload; nothing
     * happens while async tracking is off, without a transaction or without a payload.
     */
    protected AsyncTransactionContext handleMarkAndProcess(Object invokedObject, String methodName, Object[] paramValues,
                                                           int transformationId)
    {
        // Only an explicit "disabled" stops marking; a missing configuration lets it go on.
        if (asyncConfiguration != null && !asyncConfiguration.isEnabled())
        {
            return null;
        }
        // This may create a BT context, but without a current transaction in it there is nothing
        // to mark.
        IBTContext btContext = threadLocalManager.heavyDutyExtractOrCreateBTContext();
        ICurrentTransactionContext ctc = btContext == null ? null : btContext.getCurrentTransaction();
        if (ctc == null)
        {
            return null;
        }
        Object payload = getAsyncPayload(invokedObject, methodName, paramValues, transformationId);
        if (payload == null)
        {
            return null;
        }
        // Marking the same transaction twice on one payload returns the existing entry and keeps
        // its start time.
        return transactionUtil.markTransactionAsync(ctc, payload, asyncPayloadContextMap);
    }

    /**
     * @return the object that stands for the request until it completes, or null
     */
    protected abstract Object getAsyncPayload(Object invokedObject, String methodName, Object[] paramValues,
                                              int transformationId);
}

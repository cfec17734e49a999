package com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.ActivityInProcessProducerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.CustomActivityContext;

import dagger.Lazy;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Announces the object a task was wrapped in (the returned delegate), or the task when nothing is returned. The task is tracked with the current transaction's continuation, so that the thread that
 * runs it continues the transaction.
 */
@Singleton
public class DelegateAsyncTaskAnnouncementInterceptor extends ActivityInProcessProducerInterceptor
{
    @Inject
    public DelegateAsyncTaskAnnouncementInterceptor(Lazy<TransactionMonitoringService> transactionMonitoringService)
    {
        super(transactionMonitoringService);
    }

    @Override
    protected Object extractPayload(final CustomActivityContext activityContext, final Object invokedObject, final String className,
                                    final String methodName, final Object[] paramValues, final Object returnValue, final int transformationId)
    {
        // The returned wrapper is announced in preference. When the method returns null, the first
        // argument is used instead, and with no arguments nothing is announced.
        return returnValue != null ? returnValue : (paramValues != null && paramValues.length > 0 ? paramValues[0] : null);
    }

    @Override
    public int getInterceptorId()
    {
        return -1;
    }

    @Override
    public String getName()
    {
        return "com.fenvetra.DelegateAsyncTaskAnnouncementInterceptor";
    }

    @Override
    public String getDescription()
    {
        return "async.DelegateAsyncTaskAnnouncementInterceptor";
    }
}

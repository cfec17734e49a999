package com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.ActivityInProcessProducerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.CustomActivityContext;

import dagger.Lazy;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Announces the task passed as the first argument (e.g. an executor's submit or execute). The task is tracked with the current transaction's continuation, so that the thread that
 * runs it continues the transaction.
 */
@Singleton
public class AsyncTaskArg1AnnouncementInterceptor extends ActivityInProcessProducerInterceptor
{
    /**
     * The service is injected through dagger's Lazy and is resolved only when first used.
     */
    @Inject
    public AsyncTaskArg1AnnouncementInterceptor(Lazy<TransactionMonitoringService> transactionMonitoringService)
    {
        super(transactionMonitoringService);
    }

    @Override
    protected Object extractPayload(final CustomActivityContext activityContext, final Object invokedObject, final String className,
                                    final String methodName, final Object[] paramValues, final Object returnValue, final int transformationId)
    {
        // The first argument is taken whatever its type. Null or empty arguments give a null
        // payload, so nothing is announced.
        return paramValues != null && paramValues.length > 0 ? paramValues[0] : null;
    }

    @Override
    public int getInterceptorId()
    {
        return -1;
    }

    @Override
    public String getName()
    {
        return "com.fenvetra.AsyncTaskArg1AnnouncementInterceptor";
    }

    @Override
    public String getDescription()
    {
        return "async.AsyncTaskArg1AnnouncementInterceptor";
    }
}

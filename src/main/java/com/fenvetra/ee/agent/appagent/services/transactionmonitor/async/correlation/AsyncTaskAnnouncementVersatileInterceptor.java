package com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.ActivityInProcessProducerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.CustomActivityContext;

import dagger.Lazy;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Announces the first Runnable or Callable argument, else the invoked object. The task is tracked with the current transaction's continuation, so that the thread that
 * runs it continues the transaction.
 */
@Singleton
public class AsyncTaskAnnouncementVersatileInterceptor extends ActivityInProcessProducerInterceptor
{
    /**
     * The service is injected through dagger's Lazy and is resolved only when first used.
     */
    @Inject
    public AsyncTaskAnnouncementVersatileInterceptor(Lazy<TransactionMonitoringService> transactionMonitoringService)
    {
        super(transactionMonitoringService);
    }

    @Override
    protected Object extractPayload(final CustomActivityContext activityContext, final Object invokedObject, final String className,
                                    final String methodName, final Object[] paramValues, final Object returnValue, final int transformationId)
    {
        // The first Runnable or Callable argument is found in any position. When no argument is
        // one, the receiver itself is announced.
        return AsyncTaskPayloads.firstTask(invokedObject, paramValues);
    }

    @Override
    public int getInterceptorId()
    {
        return -1;
    }

    @Override
    public String getName()
    {
        return "com.fenvetra.AsyncTaskAnnouncementVersatileInterceptor";
    }

    @Override
    public String getDescription()
    {
        return "async.AsyncTaskAnnouncementVersatileInterceptor";
    }
}

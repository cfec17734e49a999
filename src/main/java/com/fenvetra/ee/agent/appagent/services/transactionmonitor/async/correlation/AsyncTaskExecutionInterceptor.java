package com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.ActivityInProcessConsumerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.CustomActivityContext;

import dagger.Lazy;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * On a task's run (or call) method: the thread continues the transaction that announced the task.
 */
@Singleton
public class AsyncTaskExecutionInterceptor extends ActivityInProcessConsumerInterceptor
{
    @Inject
    public AsyncTaskExecutionInterceptor(Lazy<TransactionMonitoringService> transactionMonitoringService,
              AsyncCorrelationADDRepository asyncCorrelationADDRepository)
    {
        super(transactionMonitoringService, asyncCorrelationADDRepository);
    }

    @Override
    protected Object extractPayload(CustomActivityContext activityContext, Object invokedObject, String className,
                                    String methodName, Object[] paramValues, int transformationId)
    {
        return invokedObject;
    }

    @Override
    public int getInterceptorId()
    {
        return -1;
    }

    @Override
    public String getName()
    {
        return "com.fenvetra.AsyncTaskExecutionInterceptor";
    }

    @Override
    public String getDescription()
    {
        return "async.AsyncTaskExecutionInterceptor";
    }
}

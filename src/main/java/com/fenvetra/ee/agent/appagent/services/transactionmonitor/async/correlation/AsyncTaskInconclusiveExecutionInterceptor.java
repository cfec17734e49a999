package com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.CustomActivityContext;

import dagger.Lazy;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * On a method that may or may not run an announced task (the first task argument, else the invoked object): when it does, the thread continues the transaction that announced it.
 */
@Singleton
public class AsyncTaskInconclusiveExecutionInterceptor extends AAsyncTaskExecutionInterceptor
{
    @Inject
    public AsyncTaskInconclusiveExecutionInterceptor(Lazy<TransactionMonitoringService> transactionMonitoringService,
              AsyncCorrelationADDRepository asyncCorrelationADDRepository)
    {
        super(transactionMonitoringService, asyncCorrelationADDRepository, "com.fenvetra.AsyncTaskInconclusiveExecutionInterceptor", "async.AsyncTaskInconclusiveExecutionInterceptor");
    }

    @Override
    protected Object extractPayload(CustomActivityContext activityContext, Object invokedObject, String className,
                                    String methodName, Object[] paramValues, int transformationId)
    {
        // This uses the same lookup as the versatile announcement, so a task announced there is
        // taken here as the same object.
        return AsyncTaskPayloads.firstTask(invokedObject, paramValues);
    }
}

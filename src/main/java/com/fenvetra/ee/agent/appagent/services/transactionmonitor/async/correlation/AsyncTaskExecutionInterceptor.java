package com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;

import dagger.Lazy;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * On a task's run (or call) method: the thread continues the transaction that announced the task.
 */
@Singleton
public class AsyncTaskExecutionInterceptor extends AAsyncTaskExecutionInterceptor
{
    @Inject
    public AsyncTaskExecutionInterceptor(Lazy<TransactionMonitoringService> transactionMonitoringService,
              AsyncCorrelationADDRepository asyncCorrelationADDRepository)
    {
        // Only the name and description differ from the base. How the task is found is left to the
        // base class.
        super(transactionMonitoringService, asyncCorrelationADDRepository, "com.fenvetra.AsyncTaskExecutionInterceptor", "async.AsyncTaskExecutionInterceptor");
    }
}

package com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * On the cancellation of the task itself (a future's cancel). The transaction continuation tracked for the task is dropped, as the task will not run.
 */
@Singleton
public class AsyncTaskCalleeCancellationInterceptor extends AAsyncTaskCancellationInterceptor
{
    @Inject
    public AsyncTaskCalleeCancellationInterceptor()
    {
        super("AsyncTaskCalleeCancellationInterceptor");
    }

    @Override
    protected Object getTask(Object invokedObject, Object[] paramValues)
    {
        // The cancelled object itself is the task key, and arguments are ignored.
        return invokedObject;
    }
}

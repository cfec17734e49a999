package com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * On the cancellation of the task passed as first argument (an executor's remove). The transaction continuation tracked for the task is dropped, as the task will not run.
 */
@Singleton
public class AsyncTaskArg1CancellationInterceptor extends AAsyncTaskCancellationInterceptor
{
    @Inject
    public AsyncTaskArg1CancellationInterceptor()
    {
        super("AsyncTaskArg1CancellationInterceptor");
    }

    @Override
    protected Object getTask(Object invokedObject, Object[] paramValues)
    {
        // The first argument is taken whatever its type. With no arguments, null is returned and
        // no continuation is dropped.
        return paramValues != null && paramValues.length > 0 ? paramValues[0] : null;
    }
}

package com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation.flow;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation.AAsyncTaskCancellationInterceptor;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * On the cancellation of a reactive subscription. The transaction continuation tracked for the task is dropped, as the task will not run.
 */
@Singleton
public class AsyncFlowSubscriptionCancellationInterceptor extends AAsyncTaskCancellationInterceptor
{
    @Inject
    public AsyncFlowSubscriptionCancellationInterceptor()
    {
        super("AsyncFlowSubscriptionCancellationInterceptor");
    }

    @Override
    protected Object getTask(Object invokedObject, Object[] paramValues)
    {
        // The invoked object is the one whose continuation is dropped, and arguments are ignored.
        return invokedObject;
    }
}

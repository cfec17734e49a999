package com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation.flow;

import com.fenvetra.ee.agent.appagent.services.bciengine.AFastTrackedMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * On the cancellation of a reactive subscription. The transaction continuation tracked for the task is dropped, as the task will not run.
 */
@Singleton
public class AsyncFlowSubscriptionCancellationInterceptor extends AFastTrackedMethodInterceptor
{
    @Inject
    public AsyncFlowSubscriptionCancellationInterceptor()
    {
    }

    @Override
    public boolean shouldPassParamsToOnMethodBegin()
    {
        return true;
    }

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues,
                                       int transformationId)
    {
        Object task = invokedObject;
        TransactionMonitor txMonitor = TransactionMonitoringService.getTransactionMonitor();
        if (task != null && txMonitor != null)
        {
            txMonitor.removeInstanceForCorrelationInfo(task);
        }
        return null;
    }

    @Override
    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName,
                                   Object[] paramValues, Throwable thrownException, Object returnValue, int transformationId)
    {
    }

    @Override
    public String getName()
    {
        return "com.fenvetra.AsyncFlowSubscriptionCancellationInterceptor";
    }

    @Override
    public String getDescription()
    {
        return "async.AsyncFlowSubscriptionCancellationInterceptor";
    }
}

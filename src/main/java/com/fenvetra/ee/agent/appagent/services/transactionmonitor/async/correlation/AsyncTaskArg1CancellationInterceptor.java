package com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation;

import com.fenvetra.ee.agent.appagent.services.bciengine.AFastTrackedMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * On the cancellation of the task passed as first argument (an executor's remove). The transaction continuation tracked for the task is dropped, as the task will not run.
 */
@Singleton
public class AsyncTaskArg1CancellationInterceptor extends AFastTrackedMethodInterceptor
{
    @Inject
    public AsyncTaskArg1CancellationInterceptor()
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
        Object task = paramValues != null && paramValues.length > 0 ? paramValues[0] : null;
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
        return "com.fenvetra.AsyncTaskArg1CancellationInterceptor";
    }

    @Override
    public String getDescription()
    {
        return "async.AsyncTaskArg1CancellationInterceptor";
    }
}

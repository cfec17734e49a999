package com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation;

import com.fenvetra.ee.agent.appagent.services.bciengine.AFastTrackedMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;

/**
 * On the cancellation of an async task: the transaction continuation tracked for the task is dropped, as the task
 * will not run. Subclasses say where the task is in the intercepted call.
 */
public abstract class AAsyncTaskCancellationInterceptor extends AFastTrackedMethodInterceptor
{
    private final String simpleName;

    protected AAsyncTaskCancellationInterceptor(String simpleName)
    {
        this.simpleName = simpleName;
    }

    /**
     * The cancelled task, or null.
     */
    protected abstract Object getTask(Object invokedObject, Object[] paramValues);

    @Override
    public boolean shouldPassParamsToOnMethodBegin()
    {
        // Parameters are passed because a subclass may find the task among the arguments.
        return true;
    }

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues,
                                       int transformationId)
    {
        // The continuation is dropped when the cancel call begins, whatever the cancel then
        // returns or throws.
        Object task = getTask(invokedObject, paramValues);
        TransactionMonitor txMonitor = TransactionMonitoringService.getTransactionMonitor();
        // A null task, or no transaction monitor on the thread, leaves everything as it is.
        if (task != null && txMonitor != null)
        {
            txMonitor.removeInstanceForCorrelationInfo(task);
        }
        // No state is needed, because the end hook does nothing.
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
        // For example, a simple name "X" gives "com.fenvetra.X" and "async.X".
        return "com.fenvetra." + simpleName;
    }

    @Override
    public String getDescription()
    {
        return "async." + simpleName;
    }
}

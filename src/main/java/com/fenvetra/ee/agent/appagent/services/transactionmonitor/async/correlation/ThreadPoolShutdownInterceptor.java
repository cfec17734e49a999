package com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation;

import com.fenvetra.ee.agent.appagent.services.bciengine.AFastTrackedMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;

import java.util.Collection;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * On an executor's shutdownNow(): the tasks it returns never ran; the transaction continuations
 * tracked for them are dropped.
 */
@Singleton
public class ThreadPoolShutdownInterceptor extends AFastTrackedMethodInterceptor
{
    @Inject
    public ThreadPoolShutdownInterceptor()
    {
    }

    @Override
    public boolean shouldCallOnMethodEnd()
    {
        // The work happens only at method end, after the list of unrun tasks exists. Both flags
        // are needed for onMethodEndTracked to receive that list.
        return true;
    }

    @Override
    public boolean shouldPassReturnValueToOnMethodEnd()
    {
        return true;
    }

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues,
                                       int transformationId)
    {
        // No state is needed from begin.
        return null;
    }

    @Override
    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName,
                                   Object[] paramValues, Throwable thrownException, Object returnValue, int transformationId)
    {
        TransactionMonitor txMonitor = TransactionMonitoringService.getTransactionMonitor();
        // A shutdownNow that threw gives no collection, and then nothing is dropped. Nothing is
        // done without a transaction monitor either.
        if (!(returnValue instanceof Collection) || txMonitor == null)
        {
            return;
        }
        for (Object task : (Collection<?>) returnValue)
        {
            // Null elements are skipped.
            if (task != null)
            {
                txMonitor.removeInstanceForCorrelationInfo(task);
            }
        }
    }

    @Override
    public String getName()
    {
        return "com.fenvetra.ThreadPoolShutdownInterceptor";
    }

    @Override
    public String getDescription()
    {
        return "async.ThreadPoolShutdownInterceptor";
    }
}

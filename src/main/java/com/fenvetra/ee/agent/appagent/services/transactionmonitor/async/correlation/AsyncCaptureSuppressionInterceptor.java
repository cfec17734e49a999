package com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation;

import com.fenvetra.ee.agent.appagent.services.bciengine.AFastTrackedMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Around methods whose hand-offs are internal to a library (not the application's work): no task
 * is announced while such a method runs on the thread.
 */
@Singleton
public class AsyncCaptureSuppressionInterceptor extends AFastTrackedMethodInterceptor
{
    @Inject
    public AsyncCaptureSuppressionInterceptor()
    {
    }

    @Override
    public boolean shouldCallOnMethodEnd()
    {
        // The end hook must run to undo the count raised at begin.
        return true;
    }

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues,
                                       int transformationId)
    {
        TransactionMonitor txMonitor = TransactionMonitoringService.getTransactionMonitor();
        IBTContext btContext = txMonitor == null ? null : txMonitor.getBTContext();
        // With no monitor or no context on the thread, nothing is counted and the state is null,
        // so the end hook also does nothing.
        if (btContext == null)
        {
            return null;
        }
        // This is a count, not a flag, so nested calls keep suppression until the outermost one
        // ends. Two nested calls raise it to 2, and after the inner ends it is still 1.
        btContext.incrementSuppressionNesting();
        // The context is returned as state so the end hook decrements the same context it
        // incremented, even if the thread's context changes meanwhile.
        return btContext;
    }

    @Override
    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName,
                                   Object[] paramValues, Throwable thrownException, Object returnValue, int transformationId)
    {
        // A null state means begin counted nothing, so nothing is decremented and the count stays
        // balanced.
        if (state instanceof IBTContext)
        {
            ((IBTContext) state).decrementSuppressionNesting();
        }
    }

    @Override
    public String getName()
    {
        return "com.fenvetra.AsyncCaptureSuppressionInterceptor";
    }

    @Override
    public String getDescription()
    {
        return "async.AsyncCaptureSuppressionInterceptor";
    }
}

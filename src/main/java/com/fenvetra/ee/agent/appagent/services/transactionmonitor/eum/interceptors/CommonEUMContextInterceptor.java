package com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.interceptors;

import com.fenvetra.ee.agent.appagent.services.bciengine.AFastTrackedMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.IEndUserDataContext;

import javax.inject.Inject;

/**
 * Put on the container method that runs a request through its filter chain with (request,
 * response) as its first parameters: the thread's end-user monitoring context is told the request
 * started, and of its request and response, and when it ended.
 */
public class CommonEUMContextInterceptor extends AFastTrackedMethodInterceptor
{
    @Inject
    public CommonEUMContextInterceptor()
    {
    }

    @Override
    public boolean shouldCallOnMethodEnd()
    {
        return true;
    }

    @Override
    public boolean shouldPassParamsToOnMethodBegin()
    {
        return true;
    }

    /**
     * Both parameters must be present, otherwise neither is taken. Subclasses override these
     * getters for containers that pass request and response differently.
     */
    protected Object getRequest(Object invokedObject, Object[] paramValues)
    {
        return paramValues != null && paramValues.length >= 2 ? paramValues[0] : null;
    }

    protected Object getResponse(Object invokedObject, Object[] paramValues)
    {
        return paramValues != null && paramValues.length >= 2 ? paramValues[1] : null;
    }

    protected static IEndUserDataContext currentContext()
    {
        TransactionMonitor txMonitor = TransactionMonitoringService.getTransactionMonitor();
        return txMonitor == null ? null : txMonitor.getEUMContext();
    }

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues,
                                       int transformationId)
    {
        IEndUserDataContext context = currentContext();
        if (context == null)
        {
            return null;
        }
        // Counted before the request and response are given, because the outermost start resets
        // the context and would clear them. No reflectors are known here.
        context.notifyFilterStart();
        Object request = getRequest(invokedObject, paramValues);
        Object response = getResponse(invokedObject, paramValues);
        if (request != null || response != null)
        {
            context.notifyGotRequestResponse(request, response, null, null);
        }
        // The context is returned as state, so the end reaches the same context. When none was
        // found, the end does nothing, which keeps the depth balanced.
        return context;
    }

    @Override
    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName,
                                   Object[] paramValues, Throwable thrownException, Object returnValue, int transformationId)
    {
        if (state instanceof IEndUserDataContext)
        {
            IEndUserDataContext context = (IEndUserDataContext) state;
            // Recorded before the filter end, because the outermost end writes the metadata that
            // includes the error flag.
            if (thrownException != null)
            {
                context.notifyUncaughtExceptionFromBTEntryPoint();
            }
            context.notifyFilterEnd();
        }
    }

    @Override
    public String getName()
    {
        return "com.fenvetra." + getClass().getSimpleName();
    }

    @Override
    public String getDescription()
    {
        return "eum." + getClass().getSimpleName();
    }
}

package com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.interceptors;

import com.fenvetra.ee.agent.appagent.services.bciengine.AFastTrackedMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.IEndUserDataContext;

/**
 * On a JSP's service method: the page being written is one the script can be injected into
 * automatically.
 */
public class EUMJspServiceMarkerInterceptor extends AFastTrackedMethodInterceptor
{
    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues,
                                       int transformationId)
    {
        IEndUserDataContext context = CommonEUMContextInterceptor.currentContext();
        // Without a context the thread is outside a monitored request. With automatic injection
        // off, the hook has nothing to serve, so the context is not told.
        if (context != null && context.isAutomaticInjectionEnabled())
        {
            context.notifyFoundHookForAutomaticHeaderInjection();
        }
        // No state is needed at method end.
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
        return "com.fenvetra.EUMJspServiceMarkerInterceptor";
    }

    @Override
    public String getDescription()
    {
        return "eum.EUMJspServiceMarkerInterceptor";
    }
}

package com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.interceptors;

import com.fenvetra.ee.agent.appagent.services.bciengine.AFastTrackedMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.IEndUserDataContext;

import javax.inject.Inject;

/**
 * On HttpServletResponse.isCommitted(): a response found committed can take no more metadata.
 */
public class EUMResponseMarkerInterceptor extends AFastTrackedMethodInterceptor
{
    @Inject
    public EUMResponseMarkerInterceptor()
    {
    }

    /**
     * This is needed so onMethodEndTracked runs after isCommitted() returns.
     */
    @Override
    public boolean shouldCallOnMethodEnd()
    {
        return true;
    }

    @Override
    public boolean shouldPassReturnValueToOnMethodEnd()
    {
        // The check reads isCommitted()'s result, so the return value must be passed in.
        return true;
    }

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues,
                                       int transformationId)
    {
        return null;
    }

    @Override
    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName,
                                   Object[] paramValues, Throwable thrownException, Object returnValue, int transformationId)
    {
        // Only a true result counts. Boolean.TRUE.equals also turns a null return value into
        // false.
        if (Boolean.TRUE.equals(returnValue))
        {
            IEndUserDataContext context = CommonEUMContextInterceptor.currentContext();
            // Outside a client request the commit is not passed on.
            if (context != null && context.isInClientRequest())
            {
                context.notifyIsResponseCommitted();
            }
        }
    }

    @Override
    public String getName()
    {
        return "com.fenvetra.EUMResponseMarkerInterceptor";
    }

    @Override
    public String getDescription()
    {
        return "eum.EUMResponseMarkerInterceptor";
    }
}

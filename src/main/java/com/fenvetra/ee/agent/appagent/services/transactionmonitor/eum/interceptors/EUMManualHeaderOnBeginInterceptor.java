package com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.interceptors;

/**
 * Writes the browser agent's header when the instrumented method begins.
 */
public class EUMManualHeaderOnBeginInterceptor extends AEUMManualInjectionInterceptor
{
    @Override
    protected boolean isHeader()
    {
        return true;
    }

    @Override
    public boolean shouldCallOnMethodEnd()
    {
        return false;
    }

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues,
                                       int transformationId)
    {
        inject();
        return null;
    }

    @Override
    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName,
                                   Object[] paramValues, Throwable thrownException, Object returnValue, int transformationId)
    {

    }
}

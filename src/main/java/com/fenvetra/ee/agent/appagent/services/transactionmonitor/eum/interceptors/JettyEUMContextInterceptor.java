package com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.interceptors;

import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

import javax.inject.Inject;

/**
 * For Jetty's Server.handle(channel or connection): the request and response come from the
 * channel (or connection) passed in.
 */
public class JettyEUMContextInterceptor extends CommonEUMContextInterceptor
{
    @Inject
    public JettyEUMContextInterceptor()
    {
    }

    /**
     * Calls the named no-argument getter on the first parameter. Returns null when there is no
     * first parameter or the getter cannot be invoked.
     */
    private static Object get(Object[] paramValues, String getter)
    {
        if (paramValues == null || paramValues.length == 0 || paramValues[0] == null)
        {
            return null;
        }
        try
        {
            return ReflectionUtility.invokeSimpleGetter(paramValues[0], getter);
        }
        catch (ReflectionException e)
        {
            return null;
        }
    }

    @Override
    protected Object getRequest(Object invokedObject, Object[] paramValues)
    {
        // Request and response are read separately from the same channel or connection.
        return get(paramValues, "getRequest");
    }

    @Override
    protected Object getResponse(Object invokedObject, Object[] paramValues)
    {
        return get(paramValues, "getResponse");
    }
}

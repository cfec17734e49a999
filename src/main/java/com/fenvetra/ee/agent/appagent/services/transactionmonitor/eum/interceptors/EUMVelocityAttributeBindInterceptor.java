package com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.interceptors;

import com.fenvetra.ee.agent.appagent.services.bciengine.AFastTrackedMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.IEndUserDataContext;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

/**
 * On VelocityEngine.mergeTemplate(name, encoding, context, writer): puts the browser agent's
 * header and footer into the template context (as "eumHeader" and "eumFooter") so that templates
 * can place them.
 */
public class EUMVelocityAttributeBindInterceptor extends AFastTrackedMethodInterceptor
{
    /**
     * The Grails interceptor writes the same keys, so templates of both engines read identical
     * names.
     */
    public static final String HEADER_ATTRIBUTE = "eumHeader";
    public static final String FOOTER_ATTRIBUTE = "eumFooter";

    @Override
    public boolean shouldPassParamsToOnMethodBegin()
    {
        return true;
    }

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues,
                                       int transformationId)
    {
        IEndUserDataContext context = CommonEUMContextInterceptor.currentContext();
        // The template context is mergeTemplate's third argument (index 2). With fewer arguments
        // or a null context, the template is left untouched.
        if (context == null || paramValues == null || paramValues.length < 3 || paramValues[2] == null)
        {
            return null;
        }
        try
        {
            // Through reflection, any context class with a put(String, Object) method is accepted.
            Class<?>[] types = {String.class, Object.class};
            ReflectionUtility.invokeMethod(paramValues[2], "put", types, new Object[]{HEADER_ATTRIBUTE, context.generateHeader()});
            // If the header put fails, the footer put is never tried.
            ReflectionUtility.invokeMethod(paramValues[2], "put", types,
                    new Object[]{FOOTER_ATTRIBUTE, context.generateFooter(new StringBuilder()).toString()});
        }
        catch (ReflectionException e)
        {
            // not a context that takes attributes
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
        return "com.fenvetra.EUMVelocityAttributeBindInterceptor";
    }

    @Override
    public String getDescription()
    {
        return "eum.EUMVelocityAttributeBindInterceptor";
    }
}

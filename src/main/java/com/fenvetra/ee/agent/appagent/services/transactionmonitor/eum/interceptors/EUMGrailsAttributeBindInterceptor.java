package com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.interceptors;

import com.fenvetra.ee.agent.appagent.services.bciengine.AFastTrackedMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.IEndUserDataContext;

import java.util.Map;

/**
 * On the rendering of a Grails view: puts the browser agent's header and footer into the view's
 * model (the first map parameter) as "eumHeader" and "eumFooter".
 */
public class EUMGrailsAttributeBindInterceptor extends AFastTrackedMethodInterceptor
{
    /**
     * Without the parameters, onMethodBeginTracked would get no model to write into.
     */
    @Override
    public boolean shouldPassParamsToOnMethodBegin()
    {
        return true;
    }

    @SuppressWarnings("unchecked")
    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues,
                                       int transformationId)
    {
        IEndUserDataContext context = CommonEUMContextInterceptor.currentContext();
        if (context == null || paramValues == null)
        {
            return null;
        }
        // Only the first Map parameter is taken as the model. The break stops any later map from
        // being written, even when the first one refuses the put.
        for (Object param : paramValues)
        {
            if (param instanceof Map)
            {
                try
                {
                    Map<Object, Object> model = (Map<Object, Object>) param;
                    // If the map refuses the header put, the footer put is never tried.
                    model.put(EUMVelocityAttributeBindInterceptor.HEADER_ATTRIBUTE, context.generateHeader());
                    model.put(EUMVelocityAttributeBindInterceptor.FOOTER_ATTRIBUTE,
                            context.generateFooter(new StringBuilder()).toString());
                }
                catch (UnsupportedOperationException e)
                {
                    // an unmodifiable model
                }
                break;
            }
        }
        // No state is returned, and onMethodEndTracked does nothing with it.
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
        return "com.fenvetra.EUMGrailsAttributeBindInterceptor";
    }

    @Override
    public String getDescription()
    {
        return "eum.EUMGrailsAttributeBindInterceptor";
    }
}

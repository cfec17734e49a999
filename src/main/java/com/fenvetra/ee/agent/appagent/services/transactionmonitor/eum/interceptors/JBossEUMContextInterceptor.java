package com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.interceptors;

import javax.inject.Inject;

/**
 * For Undertow's servlet handler, whose only parameter is the exchange: the exchange stands for
 * both request and response.
 */
public class JBossEUMContextInterceptor extends CommonEUMContextInterceptor
{
    @Inject
    public JBossEUMContextInterceptor()
    {
    }

    @Override
    protected Object getRequest(Object invokedObject, Object[] paramValues)
    {
        // Without parameters there is no exchange, so null is returned. getResponse hands back
        // this same object.
        return paramValues != null && paramValues.length >= 1 ? paramValues[0] : null;
    }

    @Override
    protected Object getResponse(Object invokedObject, Object[] paramValues)
    {
        // The same exchange as getRequest.
        return paramValues != null && paramValues.length >= 1 ? paramValues[0] : null;
    }
}

package com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.interceptors;

import javax.inject.Inject;

/**
 * For containers whose request method's parameters are not the request and response: only the
 * start and end of the request are told.
 */
public class NoArgsEUMContextInterceptor extends CommonEUMContextInterceptor
{
    @Inject
    public NoArgsEUMContextInterceptor()
    {
    }

    @Override
    protected Object getRequest(Object invokedObject, Object[] paramValues)
    {
        // No parameter is read; both getters return null whatever the method is passed.
        return null;
    }

    @Override
    protected Object getResponse(Object invokedObject, Object[] paramValues)
    {
        return null;
    }
}

package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger;

/**
 * Lets code that is handed messages directly (not by an intercepted logger call) report them as
 * logger message errors: the message is passed in, so the adapter reads none from parameters and
 * knows no logger; only the error key is left to the subclass.
 */
public abstract class ALoggerMessageInterceptorAdapter extends ALoggerMessageInterceptor
{
    @Override
    protected String getMessage(Object invokedObject, String methodName, Object[] paramValues, int transformationId)
    {
        // Null because the message is handed in directly, not read from the call's parameters.
        return null;
    }

    @Override
    protected String getLoggerName(Object invokedObject, Object[] methodArgs)
    {
        // No logger is known for messages handed in directly.
        return null;
    }
}

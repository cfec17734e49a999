package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.LoggerMessageProcessor;

/**
 * Reports the message parameter of a configured custom logger method; CustomLoggerInterceptor
 * hands the message in, and every such message counts as a custom logger error message.
 */
public class CustomLoggerMessageInterceptor extends ALoggerMessageInterceptorAdapter
{
    @Override
    protected String getErrorKey(Object invokedObject, String className, String methodName, Object[] paramValues,
            int transformationId)
    {
        // The same key is returned whatever the method or parameters, so all custom logger
        // messages count under one ADD.
        return LoggerMessageProcessor.CUSTOM_LOGGER_ERROR_MESSAGE_ADD;
    }
}

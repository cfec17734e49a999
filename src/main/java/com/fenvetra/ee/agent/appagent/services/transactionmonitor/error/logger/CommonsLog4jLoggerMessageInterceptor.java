package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.LoggerMessageProcessor;

/**
 * Reports the message passed to the commons-logging Log4JLogger error(Object) and fatal(Object) as a Log4J error or fatal
 * message.
 */
public class CommonsLog4jLoggerMessageInterceptor extends ALoggerMessageInterceptor
{
    private static final String NAME = "com.fenvetra.CommonsLog4jLoggerMessageInterceptor";
    private static final String DESC = "logger.Commons Log4J Message";

    private static volatile boolean disabled = false;

    @Override
    protected String getMessage(Object invokedObject, String methodName, Object[] paramValues, int transformationId)
    {
        // Returns null when disabled or called with no arguments.
        if (disabled || paramValues == null || paramValues.length == 0)
        {
            return null;
        }
        // The argument is an Object. String.valueOf gives "null" for null and otherwise uses
        // toString.
        return String.valueOf(paramValues[0]);
    }

    @Override
    protected String getErrorKey(Object invokedObject, String className, String methodName, Object[] paramValues,
            int transformationId)
    {
        // Method names are compared ignoring case. Any method other than error or fatal gets no
        // key.
        if ("error".equalsIgnoreCase(methodName))
        {
            return LoggerMessageProcessor.LOG4J_LOGGER_ERROR_MESSAGE_ADD;
        }
        if ("fatal".equalsIgnoreCase(methodName))
        {
            return LoggerMessageProcessor.LOG4J_LOGGER_FATAL_MESSAGE_ADD;
        }
        return null;
    }

    @Override
    protected String getLoggerName(Object invokedObject, Object[] methodArgs)
    {
        return ALoggerInterceptorHelper.getCommonsLoggerName(invokedObject);
    }

    @Override
    public String getName()
    {
        return NAME;
    }

    @Override
    public String getDescription()
    {
        return DESC;
    }

    public static void setDisabled(boolean isDisabled)
    {
        disabled = isDisabled;
    }
}

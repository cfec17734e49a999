package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger;

/**
 * Reports the exception passed to the commons-logging Log4JLogger error(Object, Throwable) and fatal(Object, Throwable).
 */
public class CommonsLog4jLoggerExceptionInterceptor extends ALoggerExceptionInterceptor
{
    private static final String NAME = "com.fenvetra.CommonsLog4jLoggerExceptionInterceptor";
    private static final String DESC = "logger.Commons Log4J Exception";

    private static volatile boolean disabled = false;

    @Override
    protected Throwable getThrown(Object invokedObject, String methodName, Object[] paramValues, int transformationId)
    {
        // Only the two-argument overloads carry a throwable, in the second slot. Anything else, or
        // a disabled interceptor, yields null.
        if (disabled || paramValues == null || paramValues.length < 2 || !(paramValues[1] instanceof Throwable))
        {
            return null;
        }
        return (Throwable) paramValues[1];
    }

    @Override
    protected String getMessage(Object invokedObject, String methodName, Object[] paramValues, int transformationId)
    {
        if (disabled || paramValues == null || paramValues.length == 0)
        {
            return null;
        }
        // The message argument is an Object. String.valueOf turns null into "null" and calls
        // toString on anything else.
        return String.valueOf(paramValues[0]);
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

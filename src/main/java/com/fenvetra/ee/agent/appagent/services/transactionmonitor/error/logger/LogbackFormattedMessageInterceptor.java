package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.LoggerMessageProcessor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

/**
 * Reports the logging event Logback hands to its appenders (callAppenders(ILoggingEvent)) while an
 * error call is marked: the event's exception if it has one, else its formatted message (the format
 * with the arguments put in) as a Logback error message.
 */
public class LogbackFormattedMessageInterceptor extends ALoggerErrorReportingInterceptor
{
    private static final String NAME = "com.fenvetra.LogbackFormattedMessageInterceptor";
    private static final String DESC = "logger.Logback Formatted Message";

    /**
     * Set through setDisabled from any thread; volatile so the next intercepted call sees the
     * change without locking.
     */
    private static volatile boolean disabled = false;

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues,
            int transformationId)
    {
        // The logging event is the first argument of callAppenders; with no event there is nothing
        // to read, so the call is not tracked.
        if (disabled || paramValues == null || paramValues.length == 0 || paramValues[0] == null)
        {
            return null;
        }
        IBTContext btContext = TransactionMonitoringService.getTransactionMonitor().getBTContext();
        // Only events built inside a call marked by LogbackFormattedMessageMarkerInterceptor are
        // reported; any other event passing through callAppenders is ignored.
        if (btContext == null || !btContext.getLoggerContext().isErrorMarker())
        {
            return null;
        }
        return super.onMethodBeginTracked(invokedObject, className, methodName, paramValues, transformationId);
    }

    @Override
    protected Throwable getThrown(Object invokedObject, String methodName, Object[] paramValues, int transformationId)
    {
        try
        {
            // The event is only known as an Object here, so its throwable proxy is read by
            // reflection. No proxy means no exception, and the formatted message is reported
            // instead.
            Object proxy = ReflectionUtility.invokeSimpleGetter(paramValues[0], "getThrowableProxy");
            if (proxy == null)
            {
                return null;
            }
            Object thrown = ReflectionUtility.invokeSimpleGetter(proxy, "getThrowable");
            // A proxy that does not hand back a Throwable also counts as no exception.
            return thrown instanceof Throwable ? (Throwable) thrown : null;
        }
        catch (ReflectionException e)
        {
            // A reflection failure counts as no exception, which leaves the formatted message to
            // be reported.
            return null;
        }
    }

    @Override
    protected String getMessage(Object invokedObject, String methodName, Object[] paramValues, int transformationId)
    {
        try
        {
            Object message = ReflectionUtility.invokeSimpleGetter(paramValues[0], "getFormattedMessage");
            // A non-String message is turned into text; a null message stays null.
            return message == null ? null : String.valueOf(message);
        }
        catch (ReflectionException e)
        {
            return null;
        }
    }

    @Override
    protected String getErrorKey(Object invokedObject, String className, String methodName, Object[] paramValues,
            int transformationId)
    {
        // Every event from this interceptor counts under the Logback error message ADD, whatever
        // logger wrote it.
        return LoggerMessageProcessor.LOGBACK_LOGGER_ERROR_MESSAGE_ADD;
    }

    @Override
    protected String getLoggerName(Object invokedObject, Object[] methodArgs)
    {
        try
        {
            if (methodArgs != null && methodArgs.length > 0 && methodArgs[0] != null)
            {
                // A null event, or a failing getter, falls back to the name of the invoked logger.
                return (String) ReflectionUtility.invokeSimpleGetter(methodArgs[0], "getLoggerName");
            }
        }
        catch (ReflectionException e)
        {
            // fall back to the logger's own name
        }
        return getDefaultLoggerName(invokedObject);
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

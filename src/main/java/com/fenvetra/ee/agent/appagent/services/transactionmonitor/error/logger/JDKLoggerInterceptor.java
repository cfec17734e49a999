package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.LoggerMessageProcessor;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

import java.text.MessageFormat;
import java.util.logging.Level;
import java.util.logging.LogRecord;

/**
 * Reports java.util.logging records of level SEVERE passed to Logger.log(LogRecord): the record's
 * exception if it has one, otherwise its formatted message as a JDK severe message.
 */
public class JDKLoggerInterceptor extends ALoggerErrorReportingInterceptor
{
    private static final String NAME = "com.fenvetra.JDKLoggerInterceptor";
    private static final String DESC = "logger.JDK";

    private static volatile boolean disabled = false;

    private static LogRecord getRecord(Object[] paramValues)
    {
        // Only the log(LogRecord) form is handled; any other argument shape yields null.
        if (paramValues == null || paramValues.length == 0 || !(paramValues[0] instanceof LogRecord))
        {
            return null;
        }
        return (LogRecord) paramValues[0];
    }

    private static boolean isSevere(LogRecord record)
    {
        Level level = record.getLevel();
        // A record with no level is not severe. Levels above SEVERE, such as those of custom Level
        // values, also count.
        return level != null && level.intValue() >= Level.SEVERE.intValue();
    }

    @Override
    protected Throwable getThrown(Object invokedObject, String methodName, Object[] paramValues, int transformationId)
    {
        LogRecord record = getRecord(paramValues);
        if (disabled || record == null || !isSevere(record))
        {
            return null;
        }
        // Null for a severe record that carries no exception.
        return record.getThrown();
    }

    /**
     * The record's message with its parameters put in ({0}-style), as the JDK formatters do.
     */
    @Override
    protected String getMessage(Object invokedObject, String methodName, Object[] paramValues, int transformationId)
    {
        LogRecord record = getRecord(paramValues);
        // No level check here; getErrorKey gives no key for records below SEVERE.
        if (disabled || record == null)
        {
            return null;
        }
        String message = record.getMessage();
        Object[] parameters = record.getParameters();
        // Formatting runs only when there are parameters and a brace. For example, "Failed {0}"
        // with ["job"] gives "Failed job".
        if (message != null && parameters != null && parameters.length > 0 && message.indexOf('{') >= 0)
        {
            try
            {
                return MessageFormat.format(message, parameters);
            }
            catch (IllegalArgumentException e)
            {
                // A malformed pattern, such as an unclosed brace, leaves the raw message.
                return message;
            }
        }
        return message;
    }

    @Override
    protected String getErrorKey(Object invokedObject, String className, String methodName, Object[] paramValues,
            int transformationId)
    {
        // Every severe record, with or without an exception, gets the JDK severe message key.
        LogRecord record = getRecord(paramValues);
        if (record == null || !isSevere(record))
        {
            return null;
        }
        return LoggerMessageProcessor.JDK_LOGGER_SEVERE_MESSAGE_ADD;
    }

    @Override
    protected String getLoggerName(Object invokedObject, Object[] methodArgs)
    {
        LogRecord record = getRecord(methodArgs);
        // The record's own logger name comes first. The Logger's getName is the fallback, and the
        // result is null if reflection fails.
        if (record != null && record.getLoggerName() != null)
        {
            return record.getLoggerName();
        }
        try
        {
            return (String) ReflectionUtility.invokeSimpleGetter(invokedObject, "getName");
        }
        catch (ReflectionException e)
        {
            return null;
        }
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

/*
 * Pulls the message text, the attached throwable, an error category and the logger name out of
 * intercepted Log4j 2 logging calls, and the base error-reporting interceptor uses them. A leading
 * Marker argument moves the message to the second position. The message object is then recognised
 * by class name as a Message, a MessageSupplier or a Supplier and unwrapped through reflection,
 * and any other object falls back to String.valueOf. A static disabled flag, shared by every
 * instance, stops the throwable and message extraction. When reflection fails, the result is the
 * literal text "null" rather than an exception.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.AgentReflectionUtility;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.util.javaspecific.atomic.AgentAtomicBooleanImpl;
import com.fenvetra.ee.util.spi.IAgentAtomicBoolean;

public class Log4j2LoggerInterceptor extends ALoggerErrorReportingInterceptor {
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.error.logger.Log4j2LoggerInterceptor");
    private static final String NAME = "com.fenvetra.Log4j2LoggerInterceptor";
    private static final String DESC = "logger.Log4J2";

    private static final int ID = FastInterceptorClassRegistry.Id.Log4J2LoggerInterceptor.ordinal();

    /**
     * Starts false, and compareAndSet lets only the first null message write the info log, so
     * repeated null messages do not flood the agent log.
     */
    private static final IAgentAtomicBoolean LIMIT_HIT_LOGGED = new AgentAtomicBooleanImpl(false);

    /**
     * Static, so setDisabled switches extraction off for every instance of this interceptor at
     * once.
     */
    private static boolean disabled = false;

    // A Throwable, if any, is passed as the last argument
    @Override
    protected Throwable getThrown(Object invokedObject, String methodName, Object[] paramValues, int transformationId) {
        // At least two arguments are needed so that a lone Throwable is read as the message and
        // not as the thrown value: error("x", ex) returns ex, while error(ex) returns null.
        if(!disabled && paramValues.length >= 2 && (paramValues[paramValues.length-1] instanceof  Throwable)) {
            return (Throwable) paramValues[paramValues.length-1];
        } else {
            return null;
        }
    }

    @Override
    protected String getMessage(Object invokedObject, String methodName, Object[] paramValues, int transformationId) {
        if(disabled) {
            return null;
        } else {
            return getMessage(paramValues);
        }
    }

    private String getMessage( Object[] paramValues)
    {
        // With a single argument, that argument is the message whatever its type.
        if (paramValues.length == 1)
        {
            return getStringValue( paramValues[0]);
        }
        // a leading Marker shifts the message to the second argument
        else if (AgentReflectionUtility.equalsOrIsAssignableFrom(paramValues[0].getClass(), "org.apache.logging.log4j.Marker"))
        {
            return getStringValue( paramValues[1]);
        }
        else
        {
            // Without a Marker the message is the first argument; for error("fmt {}", arg) that is
            // the pattern "fmt {}".
            return getStringValue( paramValues[0]);
        }
    }
    private String getStringValue( Object message)
    {
        if (message == null)
        {
            // compareAndSet succeeds only on the first null message seen by this class, so the
            // info line is written at most once.
            if(LIMIT_HIT_LOGGED.compareAndSet(false, true)) {
                logger.info("Message is null");
            }
            return "null";
        }

        // Types are matched by class name through reflection, and a Message is checked before the
        // two supplier kinds.
        if (AgentReflectionUtility.equalsOrIsAssignableFrom(message.getClass(), "org.apache.logging.log4j.message.Message"))
        {
            return getMessageString(message);
        }
        else if (AgentReflectionUtility.equalsOrIsAssignableFrom(message.getClass(), "org.apache.logging.log4j.util.MessageSupplier"))
        {
            return getMessageSupplierString(message);
        }
        else if(AgentReflectionUtility.equalsOrIsAssignableFrom(message.getClass(), "org.apache.logging.log4j.util.Supplier")) {
            return getSupplierString(message);
        } else {
            return String.valueOf(message);
        }
    }

    private String getMessageString(Object message) {
        try {
            // getFormattedMessage returns the message text with its parameters already filled in.
            return (String) ReflectionUtility.invokeSimpleGetter(message, "getFormattedMessage");
        } catch (ReflectionException e) {
            logger.debug("Unable to extract formatted message from Message Object", e);
        }

        // Reached only when the reflective call fails.
        return "null";
    }

    private String getSupplierString(Object supplier) {
        try {
            // A plain Supplier may return any object, so the result goes through String.valueOf.
            Object msg = ReflectionUtility.invokeSimpleGetter(supplier, "get");

            if(msg == null) {
                return "null";
            }

            return String.valueOf(msg);
        } catch (ReflectionException e) {
            logger.debug("Unable to extract message from Supplier", e);
        }
        return "null";
    }

    private String getMessageSupplierString(Object messageSupplier) {
        try {
            Object msg = ReflectionUtility.invokeSimpleGetter(messageSupplier, "get");

            if(msg == null) {
                return "null";
            }
            // A MessageSupplier returns a Message object, so its formatted text is pulled with the
            // same reflective getter.
            return getMessageString(msg);
        } catch (ReflectionException e) {
            logger.debug("Unable to extract message from Message Supplier", e);
        }
        return "null";

    }


    @Override
    protected String getErrorKey(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {
        // Only error and fatal calls get a key, compared case-insensitively; any other method name
        // gives null.
        if(methodName.equalsIgnoreCase("error")) {
            return "Log4J Error Messages";
        }else if(methodName.equalsIgnoreCase("fatal")) {
            return "Log4J Fatal Messages";
        } else {
            return null;
        }
    }

    @Override
    protected String getLoggerName(Object invokedObject, Object[] paramValues) {
        return getDefaultLoggerName(invokedObject);
    }

    public int getInterceptorId() {
        return ID;
    }

    @Override
    public String getName() {
        return NAME;
    }

    public String getDescription() {
        return DESC;
    }

    /**
     * Static setter, so it affects all instances.
     */
    public static void setDisabled(boolean disabled) {
        Log4j2LoggerInterceptor.disabled = disabled;
    }
}

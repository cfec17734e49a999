/*
 * Reports SLF4J logging calls as errors, holding the report until the logging method returns and
 * coordinating through the RequestLogContext of the current business transaction. On entry, if the
 * interceptor is enabled and a transaction context exists, it sets that context's
 * needSlf4jFallback flag and returns the context as state. On exit, it reports through the base
 * class's begin handling only if the flag is still set, then resets the context. If the flag was
 * cleared before the call ended, nothing is reported. Message text comes from String.valueOf
 * without any unwrapping.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.AgentReflectionUtility;

public class SLF4JLoggerInterceptor extends ALoggerErrorReportingInterceptor {
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.error.logger.SLF4JLoggerInterceptor");
    private static final String NAME = "com.fenvetra.SLF4JLoggerInterceptor";
    private static final String DESC = "logger.SLF4J";
    private static final int ID = FastInterceptorClassRegistry.Id.SFL4JLoggerInterceptor.ordinal();
    private static boolean disabled = false;

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {
        // Looked up on every call; null means the call is outside a business transaction.
        IBTContext btContext = TransactionMonitoringService.getTransactionMonitor().getBTContext();
        if(!disabled && btContext != null) {
            RequestLogContext requestLogContext = btContext.getLoggerContext();

            // The flag is set on the shared transaction context, and returning that context makes
            // it the state handed to onMethodEndTracked.
            requestLogContext.setNeedSlf4jFallback(true);
            return requestLogContext;
        }

        // Reached when the interceptor is disabled or no transaction context exists; the null
        // return makes the end handler skip the call.
        logger.debugParams("skipping logging at {}:{}, disabled: {}", new Object[]{className, methodName, disabled});

        return null;
    }

    @Override
    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, int transformationId) {
        // A null state from the skip path fails the instanceof test.
        if(state instanceof RequestLogContext) {
            RequestLogContext requestLogContext = (RequestLogContext) state;

            if(requestLogContext.isNeedSlf4jFallback()) {
                // report through the base interceptor only when the fallback is still pending
                super.onMethodBeginTracked(invokedObject, className, methodName, paramValues, transformationId);

                // Clears all three flags, so the next logging call in the same transaction starts
                // fresh.
                requestLogContext.reset();
            }
        } else {
            logger.debugParams("skipping because log captured by other interceptors at {}:{}", new Object[]{className, methodName});
        }

    }

    @Override
    protected Throwable getThrown(Object invokedObject, String methodName, Object[] paramValues, int transformationId) {
        // Same two-argument rule as the Log4j 2 interceptor: a lone Throwable counts as the
        // message, not as the thrown value.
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
        }

        // Format parameters are not substituted, so error("a {}", x) yields the raw pattern "a
        // {}".
        if (paramValues.length == 1)
        {
            return String.valueOf(paramValues[0]);
        }
        // a leading Marker shifts the message to the second argument
        else if (AgentReflectionUtility.equalsOrIsAssignableFrom(paramValues[0].getClass(), "org.slf4j.Marker"))
        {
            return String.valueOf(paramValues[1]);
        }
        else
        {
            return String.valueOf(paramValues[0]);
        }
    }

    @Override
    protected String getErrorKey(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {
        // Every intercepted method gets this same key, whatever its level.
        return "SLF4J Error Messages";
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
     * Static, so it switches off message and throwable extraction and the entry handling for all
     * instances.
     */
    public static void setDisabled(boolean isDisabled) {
        disabled = isDisabled;
    }
}

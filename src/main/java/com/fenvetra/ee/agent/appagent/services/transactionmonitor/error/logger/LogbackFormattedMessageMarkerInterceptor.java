package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger;

import com.fenvetra.ee.agent.appagent.services.bciengine.AFastTrackedMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;

/**
 * Marks, for the duration of a Logback error(format, args...) call, that the logging event Logback
 * builds from it is an error, so that LogbackFormattedMessageInterceptor reports it with its
 * formatted message.
 */
public class LogbackFormattedMessageMarkerInterceptor extends AFastTrackedMethodInterceptor
{
    private static final String NAME = "com.fenvetra.LogbackFormattedMessageMarkerInterceptor";
    private static final String DESC = "logger.Logback Formatted Message Marker";

    /**
     * Set through setDisabled from any thread; volatile so the next call sees it.
     */
    private static volatile boolean disabled = false;

    @Override
    public boolean shouldCallOnMethodEnd()
    {
        // onMethodEndTracked has to run so that the marker set at begin is cleared again.
        return true;
    }

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues,
            int transformationId)
    {
        if (disabled)
        {
            return null;
        }
        IBTContext btContext = TransactionMonitoringService.getTransactionMonitor().getBTContext();
        if (btContext == null)
        {
            return null;
        }
        RequestLogContext context = btContext.getLoggerContext();
        if (context.isErrorMarker())
        {
            // nested error call: the outer call keeps the marker
            return null;
        }
        // The context returned here is the state handed to onMethodEndTracked. Nested, disabled or
        // context-less calls return null, so only the call that set the marker clears it.
        context.setErrorMarker(true);
        return context;
    }

    @Override
    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName,
            Object[] paramValues, Throwable thrownException, Object returnValue, int transformationId)
    {
        // Null state leaves the marker alone. The end callback also receives the thrown exception,
        // and the marker is cleared whether or not the call threw.
        if (state instanceof RequestLogContext)
        {
            ((RequestLogContext) state).setErrorMarker(false);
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

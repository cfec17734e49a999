/*
 * Turns an exception that escapes an instrumented method into two reports: an error on the error
 * monitor and a span error against the current transaction. No state is carried from method begin
 * to method end. The end hook is always requested, does nothing while controller communication is
 * inactive, and does nothing when the method returned normally.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AFastTrackedMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;

/**
 * Reports thrown exceptions as errors when an intercepted method ends.
 */
public class ThrowableInterceptor extends AFastTrackedMethodInterceptor {
    /**
     * Taken from the declaration position of the registry enum constant, so reordering that enum
     * changes this id.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.ThrowableInterceptor.ordinal();

    private static final String NAME = "com.fenvetra.ThrowableInterceptor";
    private static final String DATA = "data.Throwable";

    public int getInterceptorId() {
            return ID;
    }

    @Override
    public boolean shouldCallOnMethodEnd() {
        // Returning true always requests the end callback, which is the only place this
        // interceptor does any work.
        return true;
    }

    public Object onMethodBeginTracked(Object invokedObject,
                                       String className,
                                       String methodName,
                                       Object[] paramValues,
                                       int transformationId) {
        // The end hook needs nothing from the begin call, so it passes null as the state.
        return null;
    }

    public void onMethodEndTracked(Object state,
                                   Object invokedObject,
                                   String className,
                                   String methodName,
                                   Object[] paramValues,
                                   Throwable thrownException,
                                   Object returnValue,
                                   int transformationId) {

        // If errors cannot be reported to the controller, don't do anything when an error happens.
        if (!TransactionMonitoringService.getTransactionMonitor().getConfigChannel().isControllerCommunicationActive()) {
            return;
        }
        // A method that returned normally has no thrown exception and produces no report.
        if (thrownException != null) {
            // The throwable is wrapped by ErrorObjectFactory before reporting; the span error is
            // reported separately with the raw throwable and the current transaction.
            TransactionMonitoringService
                    .getTransactionMonitor()
                    .getErrorMonitor()
                    .reportError(ErrorObjectFactory.getErrorObject(thrownException, null, Long.valueOf(-1L)));
            // Report a span error
            TransactionMonitoringService.getTransactionMonitor().getErrorMonitor().reportSpanError(
                    thrownException, TransactionMonitoringService.getTransactionMonitor().getCurrentTransaction());
        }
    }

    @Override
    public String getName() {
        return NAME;
    }

    public String getDescription() {
        return null;
    }
}

package com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.mule.v41.http.entry;

import com.fenvetra.ee.agent.appagent.services.bciengine.AFastTrackedMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.ErrorObjectFactory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionMonitor;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Runs when a Mule 4.1 flow hands an error to its error handler (the error is the first argument,
 * a Mule Error whose getCause() is the exception): the exception is reported as an error of the
 * thread's current transaction.
 */
@Singleton
public class MuleV41ErrorIdentificationInterceptor extends AFastTrackedMethodInterceptor {

    @Inject
    public MuleV41ErrorIdentificationInterceptor() {
    }

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues,
                                       int transformationId) {
        // Without a monitor or a current transaction there is nothing to report against, so the
        // flow passes through untouched.
        ITransactionMonitor txMonitor = TransactionMonitoringService.getTransactionMonitor();
        ICurrentTransactionContext ctc = txMonitor == null ? null : txMonitor.getBTContext().getCurrentTransaction();
        // A missing first argument means no Mule Error to read.
        if (ctc == null || paramValues == null || paramValues.length == 0 || paramValues[0] == null) {
            return null;
        }
        Object error = paramValues[0];
        // An argument that is already a Throwable is reported as is; anything else is asked for
        // its cause reflectively.
        Object cause = error instanceof Throwable ? error : null;
        if (cause == null) {
            try {
                cause = ReflectionUtility.invokeMethod(error, "getCause");
            } catch (Exception e) {
                cause = null;
            }
        }
        if (cause != null) {
            ctc.reportError(ErrorObjectFactory.getErrorObject(cause, null, Long.valueOf(-1L)));
        }
        return null;
    }

    @Override
    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName,
                                   Object[] paramValues, Throwable thrownException, Object returnValue, int transformationId) {
    }

    /**
     * All work happens at method begin, so the end callback is never requested.
     */
    @Override
    public boolean shouldCallOnMethodEnd() {
        return false;
    }

    @Override
    public String getName() {
        return "com.fenvetra.mule.MuleV41ErrorIdentificationInterceptor";
    }
}

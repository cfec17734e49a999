package com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.osb;

import com.fenvetra.ee.agent.appagent.services.bciengine.AFastTrackedMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionMonitor;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Runs when OSB hands an outbound business service request to its transport (the outbound
 * message context is the invoked object): the thread's current exit call is tracked against the
 * message context, so the response, which arrives on another thread, can end it.
 */
@Singleton
public class OSBSoapExitStartInterceptor extends AFastTrackedMethodInterceptor {

    @Inject
    public OSBSoapExitStartInterceptor() {
    }

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues,
                                       int transformationId) {
        ITransactionMonitor txMonitor = TransactionMonitoringService.getTransactionMonitor();
        if (txMonitor == null || invokedObject == null) {
            return null;
        }
        // Tracking is keyed on the outbound message context because the response interceptor sees
        // that same object on another thread.
        ICurrentTransactionContext ctc = txMonitor.getBTContext().getCurrentTransaction();
        CurrentExitCall exitCall = ctc == null ? null : ctc.getCurrentExitCall();
        // No transaction or no current exit call means nothing is tracked, and the response later
        // finds nothing to end.
        if (exitCall != null) {
            txMonitor.trackObjectAcrossThreadsCorrelationInfo(invokedObject, exitCall);
        }
        return null;
    }

    @Override
    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName,
                                   Object[] paramValues, Throwable thrownException, Object returnValue, int transformationId) {
    }

    @Override
    public boolean shouldCallOnMethodEnd() {
        return false;
    }

    @Override
    public String getName() {
        return "com.fenvetra.OSBSoapExitStartInterceptor";
    }
}

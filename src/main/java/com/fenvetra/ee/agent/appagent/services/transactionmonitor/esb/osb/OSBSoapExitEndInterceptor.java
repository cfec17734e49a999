package com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.osb;

import com.fenvetra.ee.agent.appagent.services.bciengine.AFastTrackedMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionMonitor;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Runs when the response of an outbound OSB business service request arrives (the outbound
 * message context is the invoked object): the exit call tracked at the send stops being tracked
 * and its elapsed time is fixed.
 */
@Singleton
public class OSBSoapExitEndInterceptor extends AFastTrackedMethodInterceptor {

    @Inject
    public OSBSoapExitEndInterceptor() {
    }

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues,
                                       int transformationId) {
        ITransactionMonitor txMonitor = TransactionMonitoringService.getTransactionMonitor();
        if (txMonitor == null || invokedObject == null) {
            return null;
        }
        // Removing rather than looking up means a message context ends its exit call at most once
        // and is not kept tracked afterwards.
        Object tracked = txMonitor.removeObjectAcrossThreadsCorrelationInfo(invokedObject);
        // Only a CurrentExitCall is ended; anything else tracked for the context is just dropped.
        if (tracked instanceof CurrentExitCall) {
            ((CurrentExitCall) tracked).endExitCall();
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
        return "com.fenvetra.OSBSoapExitEndInterceptor";
    }
}

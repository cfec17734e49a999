package com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.synapse;

import com.fenvetra.ee.agent.appagent.services.bciengine.AFastTrackedMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionMonitor;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Runs when Synapse clones a message context (MessageHelper.cloneMessageContext(original), e.g.
 * for clone or iterate mediators): what the agent tracks across threads for the original context
 * is tracked for the clone too, so the clone's sends stay in the same transaction.
 */
@Singleton
public class SynapseContextCloneInterceptor extends AFastTrackedMethodInterceptor {

    @Inject
    public SynapseContextCloneInterceptor() {
    }

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues,
                                       int transformationId) {
        // The original context, the first argument, is handed to the end callback as its state.
        return paramValues == null || paramValues.length == 0 ? null : paramValues[0];
    }

    @Override
    public void onMethodEndTracked(Object original, Object invokedObject, String className, String methodName,
                                   Object[] paramValues, Throwable thrownException, Object clone, int transformationId) {
        ITransactionMonitor txMonitor = TransactionMonitoringService.getTransactionMonitor();
        // Nothing is copied if cloning threw or either context is missing.
        if (txMonitor == null || original == null || clone == null || thrownException != null) {
            return;
        }
        // The clone is tracked with the original's object itself, so both contexts resolve to the
        // same tracked info.
        Object tracked = txMonitor.lookupObjectAcrossThreadsCorrelationInfo(original);
        if (tracked != null) {
            txMonitor.trackObjectAcrossThreadsCorrelationInfo(clone, tracked);
        }
    }

    @Override
    public String getName() {
        return "com.fenvetra.SynapseContextCloneInterceptor";
    }
}

package com.fenvetra.ee.agent.appagent.services.transactionmonitor.mongodb;

import com.fenvetra.ee.agent.appagent.services.bciengine.AFastTrackedMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.RequestDataStoreMetadataType;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionMonitor;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Runs at the end of a driver operation: drops a command's exit call that was started but never
 * finished (no succeeded or failed event came), so it does not stay in the transaction's request
 * data store and is not taken up by a later command.
 */
@Singleton
public class MongoDBLastDitchCleanupInterceptor extends AFastTrackedMethodInterceptor {

    private static final String NAME = "com.fenvetra.mongo.MongoDBLastDitchCleanupInterceptor";

    @Inject
    public MongoDBLastDitchCleanupInterceptor() {
    }

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues,
                                       int transformationId) {
        // Nothing is done when the method starts. All the work happens at its end.
        return null;
    }

    @Override
    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName,
                                   Object[] paramValues, Throwable thrownException, Object returnValue, int transformationId) {
        ITransactionMonitor txMonitor = TransactionMonitoringService.getTransactionMonitor();
        // With no monitor, or no current transaction on this thread, there is no store to clean.
        ICurrentTransactionContext ctc = txMonitor == null ? null : txMonitor.getBTContext().getCurrentTransaction();
        if (ctc != null) {
            // Whatever is kept under MONGODBEXIT is removed without checking whether the command
            // finished. A later command on this thread then cannot pick it up.
            ctc.getRequestDataStore().removeRequestDataStoreMetadataKey(RequestDataStoreMetadataType.MONGODBEXIT);
        }
    }

    @Override
    public boolean shouldPassParamsToOnMethodBegin() {
        // Parameters and the return value are not used, so they are not passed in.
        return false;
    }

    @Override
    public boolean shouldPassReturnValueToOnMethodEnd() {
        return false;
    }

    @Override
    public String getName() {
        return NAME;
    }
}

package com.fenvetra.ee.agent.appagent.services.transactionmonitor.mongodb.async;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.RequestDataStoreMetadataType;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.bciengine.AFastTrackedMethodInterceptor;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Runs when an asynchronous driver operation is submitted (the operation is the invoked object):
 * the command's kept exit call is tracked against the operation.
 */
@Singleton
public class MongoDBProducerInterceptor extends AFastTrackedMethodInterceptor {

    @Inject
    public MongoDBProducerInterceptor() {
    }

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues,
                                       int transformationId) {
        ITransactionMonitor txMonitor = TransactionMonitoringService.getTransactionMonitor();
        Object key = invokedObject;
        if (txMonitor == null || key == null) {
            return null;
        }
        ICurrentTransactionContext ctc = txMonitor.getBTContext().getCurrentTransaction();
        Object exitCall = ctc == null ? null
                : ctc.getRequestDataStore().getRequestDataStoreMetadata(RequestDataStoreMetadataType.MONGODBEXIT);
        if (exitCall instanceof CurrentExitCall) {
            txMonitor.trackObjectAcrossThreadsCorrelationInfo(key, exitCall);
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
        return "com.fenvetra.mongo.MongoDBProducerInterceptor";
    }
}

package com.fenvetra.ee.agent.appagent.services.transactionmonitor.mongodb.async;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.bciengine.AFastTrackedMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.ErrorObjectFactory;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Runs when an asynchronous connection fails (the failure is the first argument): the failure is
 * reported as an error of the thread's current transaction.
 */
@Singleton
public class MongoDBAsyncConnectionErrorInterceptor extends AFastTrackedMethodInterceptor {

    @Inject
    public MongoDBAsyncConnectionErrorInterceptor() {
    }

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues,
                                       int transformationId) {
        ITransactionMonitor txMonitor = TransactionMonitoringService.getTransactionMonitor();
        // With no arguments there is no failure to report.
        Object key = paramValues == null || paramValues.length == 0 ? null : paramValues[0];
        if (txMonitor == null || key == null) {
            return null;
        }
        ICurrentTransactionContext ctc = txMonitor.getBTContext().getCurrentTransaction();
        // A first argument that is not a Throwable is ignored. So is a failure seen on a thread
        // with no current transaction.
        if (ctc != null && key instanceof Throwable) {
            ctc.reportError(ErrorObjectFactory.getErrorObject(key, null, Long.valueOf(-1L)));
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
        return "com.fenvetra.mongo.MongoDBAsyncConnectionErrorInterceptor";
    }
}

package com.fenvetra.ee.agent.appagent.services.transactionmonitor.mongodb.async;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.bciengine.AFastTrackedMethodInterceptor;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Runs when an asynchronous operation's result callback is called (the callback or operation is the
 * invoked object): the exit call tracked against it stops being tracked and its elapsed time is fixed.
 */
@Singleton
public class MongoDBConsumerInterceptor extends AFastTrackedMethodInterceptor {

    @Inject
    public MongoDBConsumerInterceptor() {
    }

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues,
                                       int transformationId) {
        ITransactionMonitor txMonitor = TransactionMonitoringService.getTransactionMonitor();
        // The invoked object is the key. It must be the same object the producer (operation) or
        // store-payload (callback) interceptor tracked the exit call against.
        Object key = invokedObject;
        if (txMonitor == null || key == null) {
            return null;
        }
        // The tracking is removed, not just read. Whatever was tracked against the object is
        // dropped, and a second call on the same object finds nothing to end.
        Object tracked = txMonitor.removeObjectAcrossThreadsCorrelationInfo(key);
        // Only an exit call is ended. Other tracked values are just dropped.
        if (tracked instanceof CurrentExitCall) {
            ((CurrentExitCall) tracked).endExitCall();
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
        return "com.fenvetra.mongo.MongoDBConsumerInterceptor";
    }
}

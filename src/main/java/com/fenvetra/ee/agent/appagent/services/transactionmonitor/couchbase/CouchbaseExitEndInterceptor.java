package com.fenvetra.ee.agent.appagent.services.transactionmonitor.couchbase;

import com.fenvetra.ee.agent.appagent.services.bciengine.AFastTrackedMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionMonitor;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Runs when a request completes (the request is the invoked object): its exit call stops being
 * tracked across threads and its elapsed time is fixed at the completion.
 */
@Singleton
public class CouchbaseExitEndInterceptor extends AFastTrackedMethodInterceptor {

    @Inject
    public CouchbaseExitEndInterceptor() {
    }

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues,
                                       int transformationId) {
        // Without a transaction monitor there is nothing tracked to end, and without a request
        // there is no key to look the exit call up by.
        ITransactionMonitor txMonitor = TransactionMonitoringService.getTransactionMonitor();
        Object request = invokedObject;
        if (txMonitor == null || request == null) {
            return null;
        }
        // The exit call is removed, not just looked up, so the request no longer resolves to it on
        // any thread. A second completion of the same request finds nothing and ends nothing
        // twice.
        CurrentExitCall exitCall = (CurrentExitCall) txMonitor.removeObjectAcrossThreadsCorrelationInfo(request);
        if (exitCall != null) {
            // The elapsed time is fixed here, at completion, not when the calling thread returned
            // from the SDK call.
            exitCall.endExitCall();
        }
        return null;
    }

    @Override
    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName,
                                   Object[] paramValues, Throwable thrownException, Object returnValue, int transformationId) {
    }

    @Override
    public boolean shouldCallOnMethodEnd() {
        // All the work is done at method begin, so the end hook is skipped.
        return false;
    }

    @Override
    public String getName() {
        return "com.fenvetra.CouchbaseExitEndInterceptor";
    }
}

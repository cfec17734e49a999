package com.fenvetra.ee.agent.appagent.services.transactionmonitor.couchbase;

import com.fenvetra.ee.agent.appagent.services.bciengine.AFastTrackedMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionMonitor;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Runs when the SDK dispatches a request (the request is the first argument): the request's exit
 * call, tracked across threads by CouchbaseExitInterceptor, gets the request type as its exit
 * point context.
 */
@Singleton
public class CouchbaseExitStartInterceptor extends AFastTrackedMethodInterceptor {

    @Inject
    public CouchbaseExitStartInterceptor() {
    }

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues,
                                       int transformationId) {
        ITransactionMonitor txMonitor = TransactionMonitoringService.getTransactionMonitor();
        // The request is the first argument. With no arguments there is no request, and the call
        // is ignored.
        Object request = paramValues == null || paramValues.length == 0 ? null : paramValues[0];
        if (txMonitor == null || request == null) {
            return null;
        }
        // This is only a lookup: the exit call stays tracked until CouchbaseExitEndInterceptor
        // removes it when the request completes.
        CurrentExitCall exitCall = (CurrentExitCall) txMonitor.lookupObjectAcrossThreadsCorrelationInfo(request);
        // The first dispatch sets the context. A later dispatch of the same request keeps a
        // context already set.
        if (exitCall != null && exitCall.getExitPointContext() == null) {
            // The context is the request's class name without its package, e.g. "GetRequest".
            exitCall.setExitPointContext(request.getClass().getSimpleName());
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
        return "com.fenvetra.CouchbaseExitStartInterceptor";
    }
}

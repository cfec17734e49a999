package com.fenvetra.ee.agent.appagent.services.transactionmonitor.mongodb.async;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.RequestDataStoreMetadataType;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.bciengine.AFastTrackedMethodInterceptor;

/**
 * Tracks the current command's kept exit call against an object of the asynchronous driver call (subclasses say
 * which), so the thread that later handles that object can end the exit call.
 */
public abstract class AMongoDBAsyncTrackingInterceptor extends AFastTrackedMethodInterceptor {

    private final String simpleName;

    protected AMongoDBAsyncTrackingInterceptor(String simpleName) {
        this.simpleName = simpleName;
    }

    /**
     * The object the exit call is tracked against, or null.
     */
    protected abstract Object getTrackingKey(Object invokedObject, Object[] paramValues);

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues,
                                       int transformationId) {
        ITransactionMonitor txMonitor = TransactionMonitoringService.getTransactionMonitor();
        // The key is taken before the checks, and a null key or a missing monitor both end the
        // call here.
        Object key = getTrackingKey(invokedObject, paramValues);
        if (txMonitor == null || key == null) {
            return null;
        }
        ICurrentTransactionContext ctc = txMonitor.getBTContext().getCurrentTransaction();
        Object exitCall = ctc == null ? null
                : ctc.getRequestDataStore().getRequestDataStoreMetadata(RequestDataStoreMetadataType.MONGODBEXIT);
        // The instanceof check also covers a missing transaction or no kept exit call, since both
        // leave exitCall null.
        if (exitCall instanceof CurrentExitCall) {
            // The exit call stays in the request data store as well. Tracking only makes it
            // reachable from the thread that handles the key.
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
        // All the work is done at method begin, so the end callback is switched off.
        return false;
    }

    @Override
    public String getName() {
        return "com.fenvetra.mongo." + simpleName;
    }
}

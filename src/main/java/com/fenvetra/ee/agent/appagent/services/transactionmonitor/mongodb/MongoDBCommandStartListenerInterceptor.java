package com.fenvetra.ee.agent.appagent.services.transactionmonitor.mongodb;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFastTransactionExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.RequestDataStoreMetadataType;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.IFastBackendResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IRequestDataStore;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Runs on the driver's commandStarted event: builds the command's exit call from the event,
 * names its backend, and keeps it in the transaction's request data store, where the succeeded or
 * failed event's interceptor takes it to report the call. Reports nothing itself.
 */
@Singleton
public class MongoDBCommandStartListenerInterceptor extends AMongoDBCommandListenerInterceptor {

    private static final String INTERCEPTOR = "MongoDBCommandStartListenerInterceptor";
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.mongo." + INTERCEPTOR);
    private static final String NAME = "com.fenvetra.mongo." + INTERCEPTOR;
    private static final String DESCRIPTION = "exit." + INTERCEPTOR;

    private final CommandEventUtil commandEventUtil;

    @Inject
    public MongoDBCommandStartListenerInterceptor(CommandEventUtil commandEventUtil) {
        this.commandEventUtil = commandEventUtil;
    }

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues,
                                       int transformationId) {
        IBTContext btContext = txMonitor.getBTContext();
        // Commands outside a current transaction are not tracked.
        ICurrentTransactionContext ctc = btContext == null ? null : btContext.getCurrentTransaction();
        if (ctc == null) {
            return null;
        }
        MongoDBExitCall exitCall = commandEventUtil.createCurrentExitCall(logger, this, paramValues);
        // An event that yields no exit call is skipped.
        if (exitCall == null) {
            return null;
        }
        IRequestDataStore requestDataStore = ctc.getRequestDataStore();
        // Nothing has been thrown or returned at command start, so those arguments are null.
        IFastBackendResolver resolver = getBackendResolver(invokedObject, className, methodName, paramValues, null, null,
                requestDataStore, exitCall);
        if (resolver != null) {
            resolver.identifyBackendHost(invokedObject, className, methodName, paramValues, null, null, requestDataStore, exitCall);
        }
        // Stored under MONGODBEXIT for the succeeded or failed interceptor to pick up. A second
        // start on the same transaction before that replaces this one.
        requestDataStore.setRequestDataStoreMetadata(RequestDataStoreMetadataType.MONGODBEXIT, exitCall);
        return null;
    }

    @Override
    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName,
                                   Object[] paramValues, Throwable thrownException, Object returnValue, int transformationId) {
    }

    @Override
    public boolean shouldCallOnMethodEnd() {
        // The driver reports the end through a separate event, so there is nothing to do here.
        return false;
    }

    @Override
    protected CurrentExitCall createCurrentExitCall(IBTContext btContext, AFastTransactionExitPointInterceptor interceptor,
                                                    Object invokedObject, String className, String methodName,
                                                    Object[] paramValues, int transformationId) {
        return commandEventUtil.createCurrentExitCall(logger, this, paramValues);
    }

    @Override
    public int getInterceptorId() {
        // -1: the registry does not bind this interceptor by id; the listener proxy reaches it
        // through the injector.
        return -1;
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getDescription() {
        return DESCRIPTION;
    }

    @Override
    protected boolean isMetricsReporter() {
        // Metrics are left to the succeeded and failed interceptors, which report the call.
        return false;
    }

    @Override
    protected boolean isHostResolverOnMethodBegin(CurrentExitCall currentExitCall) {
        // The backend host is resolved at begin, because only the start event is seen here.
        return true;
    }

    @Override
    protected void addBackendCallDetailsForSnapshot(CurrentExitCall currentExitCall, Object invokedObject, String className,
                                                    String methodName, Object[] paramValues, Throwable thrownException,
                                                    Object returnValue, SnapshotExitCall exitCallDetail) {
        // Other exit call types get no detail string.
        if (currentExitCall instanceof MongoDBExitCall) {
            exitCallDetail.setDetailString(commandEventUtil.generalizeQueryText(((MongoDBExitCall) currentExitCall).getBson()));
        }
    }
}

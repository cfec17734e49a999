/*
 * Ends tracking of a synchronous gRPC exit call. At method begin and at method end, it first asks
 * GrpcUtils whether the exit is allowed and then defers to the web-service exit-point base class.
 * It does not build a new exit call: it reads the CurrentExitCall already stored in the current
 * transaction's request data store under the GRPC_SYNC_EXIT key. After end processing it removes
 * that key. Backend resolution goes to the injected GrpcBackendResolver and snapshot detail
 * filling goes to GrpcUtils, so the key must be populated before the intercepted method begins.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.grpc.exit;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFTEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFastTransactionExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.RequestDataStoreMetadataType;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.IFastBackendResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IRequestDataStore;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.AWebServiceExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.IWebServiceInvokeInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.grpc.GrpcUtils;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * One instance serves every intercepted call, so its fields hold only injected collaborators and
 * per-call data travels through the state object and the request data store.
 */
@Singleton
public class GrpcSyncExitEndInterceptor extends AWebServiceExitPointInterceptor {

    private static final String INTERCEPTOR = "GrpcSyncExitEndInterceptor";
    private static final String NAME = "com.fenvetra.grpc." + INTERCEPTOR;
    private static final String DESCRIPTION = "exit.grpc." + INTERCEPTOR;
    /**
     * The id is the ordinal of the registry enum constant, so reordering that enum changes the
     * value returned by getInterceptorId.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.GrpcSyncExitEndInterceptor.ordinal();
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.grpc." + INTERCEPTOR);

    private final GrpcBackendResolver grpcBackendResolver;
    private final GrpcUtils grpcUtils;

    @Inject
    public GrpcSyncExitEndInterceptor(AFTEPConstructorArgs args, GrpcBackendResolver backendResolver, GrpcUtils grpcUtils) {
        super(args);
        grpcBackendResolver = backendResolver;
        this.grpcUtils = grpcUtils;
    }

    @Override
    public Object onMethodBeginTracked(final Object invokedObject, final String className, final String methodName,
                                       final Object[] paramValues, int transformationId) {

        // When the exit is not allowed, null is returned without calling the base class, so no
        // begin tracking is done for this call.
        if (!grpcUtils.isExitAllowed(false, txMonitor, logger)) {
            return null;
        }
        return super.onMethodBeginTracked(invokedObject, className, methodName, paramValues, transformationId);
    }


    @Override
    public void onMethodEndTracked(final Object state, final Object invokedObject, final String className, final String methodName,
                                   final Object[] paramValues, final Throwable thrownException, final Object returnValue, int transformationId) {
        // The check is repeated independently at end; if it is false here, both the base end
        // processing and the key removal below are skipped.
        if (!grpcUtils.isExitAllowed(false, txMonitor, logger)) {
            return;
        }
        // The base end runs before the key is removed, so anything read from the store under
        // GRPC_SYNC_EXIT during it is still present.
        super.onMethodEndTracked(state, invokedObject, className, methodName, paramValues, thrownException, returnValue, transformationId);

        // the sync exit call is finished, so drop it from the request data store
        ICurrentTransactionContext ctc = txMonitor.getBTContext().getCurrentTransaction();
        // With no transaction on this thread there is no request data store to clean, so the
        // removal is skipped.
        if (ctc != null) {
            ctc.getRequestDataStore().removeRequestDataStoreMetadataKey(RequestDataStoreMetadataType.GRPC_SYNC_EXIT);
        }
    }

    @Override
    public int getPriority() {
        return 6001;
    }

    @Override
    public int getInterceptorId() {
        return ID;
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
    protected boolean isSyncExitEnd() {
        // Returning true tells the base class that this interceptor closes a synchronous exit
        // rather than opening one.
        return true;
    }

    @Override
    protected IFastBackendResolver getBackendResolver(Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, IRequestDataStore context, CurrentExitCall exitCall) {
        // The same resolver is returned regardless of the invoked object, arguments, exception or
        // exit call passed in.
        return grpcBackendResolver;
    }

    @Override
    protected CurrentExitCall createCurrentExitCall(IBTContext btContext, AFastTransactionExitPointInterceptor aFastTransactionExitPointInterceptor, Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {

        // The result is null when no transaction is current or nothing was stored under
        // GRPC_SYNC_EXIT.
        ICurrentTransactionContext ctc = btContext.getCurrentTransaction();
        CurrentExitCall cec = null;
        if (ctc != null) {
            IRequestDataStore requestDataStore = ctc.getRequestDataStore();
            // The cast assumes the metadata under this key is a CurrentExitCall; any other type
            // would throw ClassCastException here.
            cec = (CurrentExitCall) requestDataStore.getRequestDataStoreMetadata(RequestDataStoreMetadataType.GRPC_SYNC_EXIT);
        }
        return cec;
    }

    @Override
    protected IWebServiceInvokeInfo createWebserviceInvokeInfo(Object invokedObject, String className, String methodName, Object[] paramValues) {
        // No invoke info is built by this interceptor.
        return null;
    }

    @Override
    protected void setSnapshotExitCallDetailString(SnapshotExitCall exitCallDetail, IWebServiceInvokeInfo serviceInfo) {
        // Both the snapshot detail string and the snapshot properties are delegated to GrpcUtils.
        grpcUtils.setSnapshotExitCallDetailString(exitCallDetail, serviceInfo);
    }

    @Override
    protected void setSnapshotExitCallProperties(SnapshotExitCall exitCallDetail, IWebServiceInvokeInfo serviceInfo) {
        this.grpcUtils.setSnapshotExitCallProperties(exitCallDetail, serviceInfo);
    }
}

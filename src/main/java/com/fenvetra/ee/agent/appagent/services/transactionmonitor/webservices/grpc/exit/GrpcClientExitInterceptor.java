/*
 * Instruments outgoing gRPC client calls as transaction exit points on top of the shared
 * web-service exit interceptor. On method begin it does nothing while gRPC tracking is disabled.
 * Otherwise it marks the call as sync in the current transaction's request data store when no
 * async listener is among the arguments, looks up the gRPC async-exit registration id, and hands
 * off to the superclass. Later hooks branch on whether grpcUtils reports that sync marker:
 * createCurrentExitCall stores the exit call under it, produceCorrelationHeader picks a sync or
 * caller-chain header, and isAsync and isMetricsReporter return false for marked calls.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.grpc.exit;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ADDRegistrationInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFTEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFastTransactionExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.RequestDataStoreMetadataType;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.IFastBackendResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.TxCorrelator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitADDRegInfoRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitADDRegistrar;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitPointUtil;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ComponentLink;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentRequestContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IRequestDataStore;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spi.IErrorObject;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.AWebServiceExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.IWebServiceInvokeInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.WebServiceCurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.grpc.GrpcConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.grpc.GrpcUtils;
import com.fenvetra.ee.agent.util.log4j.ADLevel;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.util.string.StringOperations;

import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Registered as a singleton, so one instance and its injected collaborators serve every
 * intercepted gRPC call.
 */
@Singleton
public class GrpcClientExitInterceptor extends AWebServiceExitPointInterceptor {
    private static final String INTERCEPTOR = "GrpcClientExitInterceptor";
    /**
     * NAME and DESCRIPTION are built from INTERCEPTOR, so NAME becomes
     * "com.fenvetra.grpc.GrpcClientExitInterceptor".
     */
    private static final String NAME = "com.fenvetra.grpc." + INTERCEPTOR;
    private static final String DESCRIPTION = "exit.grpc." + INTERCEPTOR;
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.grpc." + INTERCEPTOR);
    /**
     * ID is the ordinal of this interceptor's entry in FastInterceptorClassRegistry.Id, and
     * getInterceptorId returns it.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.GrpcClientExitInterceptor.ordinal();

    /**
     * The registrar and the gRPC registration info are always used together to look up or queue
     * the async-exit id, both at method begin and when building an async correlation header.
     */
    private final AsyncExitADDRegistrar asyncExitADDRegistrar;
    private final ADDRegistrationInfo grpcADDRegInfo;

    private final GrpcBackendResolver grpcBackendResolver;
    private final GrpcUtils grpcUtils;
    private final GrpcConfiguration grpcConfiguration;
    private final TxCorrelator txCorrelator;

    @Inject
    public GrpcClientExitInterceptor(AFTEPConstructorArgs args,
                                     AsyncExitADDRegistrar asyncExitADDRegistrar,
                                     AsyncExitADDRegInfoRegistry asyncExitADDRegInfoRegistry,
                                     TxCorrelator txCorrelator,
                                     GrpcBackendResolver grpcBackendResolver,
                                     GrpcUtils grpcUtils,
                                     GrpcConfiguration grpcConfiguration) {
        super(args);
        this.grpcBackendResolver = grpcBackendResolver;
        this.txCorrelator = txCorrelator;
        this.grpcUtils = grpcUtils;
        this.grpcConfiguration = grpcConfiguration;
        this.asyncExitADDRegistrar = asyncExitADDRegistrar;
        // Registration info is read from the registry once here, so every later id lookup uses the
        // same object.
        this.grpcADDRegInfo = asyncExitADDRegInfoRegistry.getGrpcADDRegInfo();
    }

    @Override
    public Object onMethodBeginTracked(
            Object invokedObject, String className, String methodName, Object[] paramValues, final int transformationId) {


        // When disabled, null is returned without calling the superclass, so no exit call is
        // started for this invocation.
        if (!grpcConfiguration.isEnabled()) {
            logger.trace("Returning as gRPC configuration is disabled!");
            return null;
        }

        boolean isAsync = grpcUtils.isAsyncListener(paramValues);
        if (!isAsync) {
            // No async listener in the arguments: mark the gRPC exit call as sync in the request data store.
            IBTContext btContext = threadLocalManager.heavyDutyExtractOrCreateBTContext();
            ICurrentTransactionContext currentTransactionContext = btContext.getCurrentTransaction();
            if(null != currentTransactionContext) {
                // The marker is stored with a null value for now; createCurrentExitCall later
                // replaces it with the created exit call.
                currentTransactionContext.getRequestDataStore().setRequestDataStoreMetadata(RequestDataStoreMetadataType.GRPC_SYNC_EXIT, null);
                logger.debug("Marking the GRPC exit call as Sync");
            }
        }

        // The id can be null, and the helper on the next line receives it together with txMonitor
        // to deal with that case before the superclass begins the exit call.
        Long addId = asyncExitADDRegistrar.getRegisteredIdOrQueueForRegistration(grpcADDRegInfo);
        AsyncExitPointUtil.removeAsyncExitInfoIfNullAddId(addId, txMonitor);
        return super.onMethodBeginTracked(invokedObject, className, methodName, paramValues, transformationId);
    }

    @Override
    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName,
                                   Object[] paramValues, Throwable thrownException, Object returnValue,
                                   int transformationId) {
        // Same gate as method begin, so the superclass end handling is skipped while gRPC tracking
        // is disabled.
        if (!grpcConfiguration.isEnabled()) {
            logger.trace("Returning as gRPC configuration is disabled!");
            return;
        }
        super.onMethodEndTracked(state, invokedObject, className, methodName, paramValues, thrownException, returnValue, transformationId);
    }

    /**
     * @return the gRPC backend resolver
     */
    @Override
    protected IFastBackendResolver getBackendResolver(Object invokedObject, String className, String methodName,
                                               Object[] paramValues, Throwable thrownException, Object returnValue,
                                               IRequestDataStore ctx, CurrentExitCall exitCall) {
        // The same resolver is returned whatever the arguments, exception or exit call.
        return grpcBackendResolver;
    }


    @Override
    protected CurrentExitCall createCurrentExitCall(
            IBTContext btContext,
            AFastTransactionExitPointInterceptor aFastTransactionExitPointInterceptor,
            Object invokedObject,
            String className,
            String methodName,
            Object[] paramValues,
            int transformationId) {
        // The transaction context is read before the superclass call so the sync marker can be
        // updated on it afterwards.
        ICurrentTransactionContext ctc = btContext.getCurrentTransaction();
        // The cast relies on the superclass returning a WebServiceCurrentExitCall or null for
        // web-service interceptors.
        WebServiceCurrentExitCall currentExitCall = (WebServiceCurrentExitCall) super.createCurrentExitCall(btContext, aFastTransactionExitPointInterceptor, invokedObject, className, methodName, paramValues, transformationId);
        // Nothing is stored without both an exit call and a transaction context, and the exit call
        // is still returned.
        if (currentExitCall != null && ctc != null) {
            if (grpcUtils.hasSyncExitMarker(txMonitor)){
                // For a sync call, store the created exit call under the sync marker
                ctc.getRequestDataStore().setRequestDataStoreMetadata(RequestDataStoreMetadataType.GRPC_SYNC_EXIT, currentExitCall);
            }
        }
        return currentExitCall;
    }

    @Override
    protected IWebServiceInvokeInfo createWebserviceInvokeInfo(Object invokedObject, String className, String methodName, Object[] paramValues) {
        // A new invoke info is built for each call, and its constructor does all the reflective
        // extraction of URL, service, operation and method type.
        return new GrpcServiceInvokeInfo(invokedObject, className, methodName, paramValues);
    }

    @Override
    protected boolean isTransactionCorrelationOnMethodBegin(int transformationId) {
        // Returns true for every transformation id, so correlation is requested at method begin.
        return true;
    }

    /**
     * @param invokedObject   the object whose method is being tracked
     * @param arguments       the parameters of the method call
     * @param returnValue     the return value of the method call
     * @return the second argument, which carries the gRPC headers (usually a Metadata object), or null if there is none
     */
    @Override
    protected Object getHeaderCarrier(Object invokedObject, Object[] arguments, Object returnValue) {
        // Guards the index below: a call with fewer than two arguments, for example a one-element
        // array, gets a null carrier.
        if(arguments.length < 2) {
            return null;
        }
        return arguments[1];
    }

    @Override
    protected String produceCorrelationHeader(ICurrentTransactionContext context) {
        String correlationHeader;
        if(grpcUtils.hasSyncExitMarker(txMonitor)){
            // The sync marker is set in the context, so produce the sync correlation header
            correlationHeader = txCorrelator.getCorrelationHeader(context, false);
        } else{
            // Async call: build the header from the caller chain including the gRPC ADD id
            Long addId = asyncExitADDRegistrar.getRegisteredIdOrQueueForRegistration(grpcADDRegInfo);
            // The caller chain includes the gRPC async-exit id, which may have been registered
            // since method begin.
            List<ComponentLink> chain = AsyncExitPointUtil.getCallerChainWithAddId(txMonitor, addId, context);
            correlationHeader = txCorrelator.getCorrelationHeader(context, chain);
        }
        return correlationHeader;
    }

    @Override
    protected void setHeaderOnCarrier(Object carrier, String headerName, String headerValue) {
        // Null or empty header values are skipped, so the carrier never receives an empty header.
        if (StringOperations.isNotEmpty(headerValue)){
            grpcUtils.addHeader(carrier, headerName, headerValue);
        }
    }

    @Override
    protected boolean canWriteExtraHeaders() {
        return true;
    }

    @Override
    protected boolean isAsync() {
        // A call counts as async exactly when no sync marker is reported.
        return !grpcUtils.hasSyncExitMarker(txMonitor);
    }

    @Override
    protected boolean isMetricsReporter() {
        // Uses the same test as isAsync, so sync-marked calls are neither async nor metrics
        // reporters here.
        return !grpcUtils.hasSyncExitMarker(txMonitor);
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
    protected SnapshotExitCall populateSnapshot(
            Object invokedObject,
            String className,
            String methodName,
            Object[] paramValues,
            Throwable thrownException,
            Object returnValue,
            ICurrentTransactionContext context,
            ICurrentRequestContext requestContext,
            IRequestDataStore exitCallTracker,
            CurrentExitCall currentExitCall,
            boolean upgrade,
            int timeTaken,
            IErrorObject errorObject,
            ADLevel adLevel) {

        SnapshotExitCall snapshotExitCall = super.populateSnapshot(invokedObject, className, methodName, paramValues, thrownException, returnValue, context, requestContext, exitCallTracker, currentExitCall, upgrade, timeTaken, errorObject, adLevel);
        // After the superclass builds the snapshot, the async-exit property is added from
        // txMonitor and the transaction context, and the result of that helper is returned.
        return AsyncExitPointUtil.addAsyncExitPropertyToSnapshot(snapshotExitCall, txMonitor, context);
    }

    @Override
    protected void setSnapshotExitCallDetailString(SnapshotExitCall exitCallDetail, IWebServiceInvokeInfo serviceInfo) {
        // Detail string formatting is delegated to grpcUtils, which receives the gRPC invoke info
        // built for this call.
        grpcUtils.setSnapshotExitCallDetailString(exitCallDetail, serviceInfo);
    }

    @Override
    protected void setSnapshotExitCallProperties(SnapshotExitCall exitCallDetail, IWebServiceInvokeInfo serviceInfo) {
        // Snapshot properties are likewise filled by grpcUtils from the invoke info.
        grpcUtils.setSnapshotExitCallProperties(exitCallDetail, serviceInfo);
    }

}

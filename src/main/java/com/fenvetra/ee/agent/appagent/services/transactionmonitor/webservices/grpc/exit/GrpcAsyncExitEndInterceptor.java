package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.grpc.exit;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ADDRegistrationInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFTEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFastTransactionExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.IFastBackendResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AAsyncExitPointEndInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitADDRegInfoRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitADDRegistrar;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitCorrelationInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IRequestDataStore;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.IWebServiceInvokeInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.WebServiceCurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.grpc.GrpcUtils;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * End of an async gRPC client call (<code>ClientCallImpl.closeObserver</code> or <code>cancel</code>): the exit call
 * is rebuilt from what {@link GrpcAsyncExitStartInterceptor} recorded under the same call object, timed from
 * the start, and reported against the gRPC backend of the service and method recorded then.
 */
@Singleton
public class GrpcAsyncExitEndInterceptor extends AAsyncExitPointEndInterceptor {

    private static final String INTERCEPTOR = "GrpcAsyncExitEndInterceptor";
    private static final String NAME = "com.fenvetra.grpc." + INTERCEPTOR;
    private static final String DESCRIPTION = "exit.grpc." + INTERCEPTOR;
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.grpc." + INTERCEPTOR);
    /**
     * The id is this constant's ordinal in FastInterceptorClassRegistry.Id, so reordering that
     * enum changes the id.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.GrpcAsyncExitEndInterceptor.ordinal();

    private final ADDRegistrationInfo grpcADDRegInfo;
    private final GrpcBackendResolver grpcBackendResolver;
    private final GrpcUtils grpcUtils;

    @Inject
    public GrpcAsyncExitEndInterceptor(AFTEPConstructorArgs args, AsyncExitADDRegInfoRegistry asyncExitADDRegInfoRegistry,
                                       AsyncExitADDRegistrar exitADDRegistrar, SensitiveDataScrubber sensitiveDataScrubber,
                                       GrpcBackendResolver grpcBackendResolver, GrpcUtils grpcUtils) {
        super(args, exitADDRegistrar, sensitiveDataScrubber);
        // Read once here; every transformation id gets this same registration info.
        this.grpcADDRegInfo = asyncExitADDRegInfoRegistry.getGrpcADDRegInfo();
        this.grpcBackendResolver = grpcBackendResolver;
        this.grpcUtils = grpcUtils;
    }

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {
        // When the gate refuses, this returns null without calling the base class, so none of its
        // begin-side work happens for this call.
        if (!grpcUtils.isExitAllowed(true, txMonitor, logger)) {
            return null;
        }
        return super.onMethodBeginTracked(invokedObject, className, methodName, paramValues, transformationId);
    }

    @Override
    protected ADDRegistrationInfo getADDRegistrationInfo(int transformationId) {
        return grpcADDRegInfo;
    }

    /**
     * The call object, as at the start.
     */
    @Override
    protected Object getPayload(Object invokedObject, Object[] paramValues, Object returnValue, int transformationId) {
        // Must be the same object the start side records, because the start interceptor's
        // getPayload also returns the call object.
        return invokedObject;
    }

    @Override
    protected CurrentExitCall createCurrentExitCall(IBTContext btContext, AFastTransactionExitPointInterceptor interceptor,
                                                    Object invokedObject, String className, String methodName,
                                                    Object[] paramValues, int transformationId) {
        // The correlation lookup is keyed by the call object, so with no call object there is
        // nothing to match.
        if (invokedObject == null) {
            return null;
        }
        AsyncExitCorrelationInfo correlationInfo = txMonitor.lookupAsyncExitCorrelationInfo(invokedObject);
        // No record exists when the start side skipped the call, because start threw or the gate
        // was closed. The end is then not reported.
        if (correlationInfo == null) {
            logger.trace("No async gRPC exit start recorded for this call");
            return null;
        }
        // The start side stores a GrpcServiceInvokeInfo as its context. Anything else falls back
        // to info built from this end-side call, whose class and method are those of closeObserver
        // or cancel.
        IWebServiceInvokeInfo serviceInfo = correlationInfo.getContext() instanceof IWebServiceInvokeInfo
                ? (IWebServiceInvokeInfo) correlationInfo.getContext()
                : new GrpcServiceInvokeInfo(invokedObject, className, methodName, paramValues);
        // The start times come from the correlation record, so the duration runs from start to
        // this end.
        return new WebServiceCurrentExitCall(this, correlationInfo.getStartTimeInMS(), correlationInfo.getStartTimeInNS(),
                null, serviceInfo);
    }

    @Override
    protected String getSnapshotDetailString(CurrentExitCall currentExitCall) {
        // Gives "service/operation" when the service info is known, else the fixed text "gRPC".
        if (currentExitCall instanceof WebServiceCurrentExitCall) {
            IWebServiceInvokeInfo info = ((WebServiceCurrentExitCall) currentExitCall).getServiceInfo();
            if (info != null) {
                return info.getWebServiceName() + "/" + info.getOperationName();
            }
        }
        return "gRPC";
    }

    @Override
    protected IFastBackendResolver getBackendResolver(Object invokedObject, String className, String methodName,
                                                      Object[] paramValues, Throwable thrownException, Object returnValue,
                                                      IRequestDataStore context, CurrentExitCall exitCall) {
        return grpcBackendResolver;
    }

    @Override
    protected TransactionExitPointType getExitPointType() {
        // Must agree with the start interceptor and GrpcBackendResolver, which both report
        // WEB_SERVICE.
        return TransactionExitPointType.WEB_SERVICE;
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
}

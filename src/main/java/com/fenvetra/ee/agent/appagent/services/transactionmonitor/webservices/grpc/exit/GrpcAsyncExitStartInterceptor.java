package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.grpc.exit;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AAsyncExitPointStartInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.grpc.GrpcUtils;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Start of an async gRPC client call (<code>ClientCallImpl.start(Listener, Metadata)</code> with an async
 * listener). The call object itself is the payload, which <code>closeObserver</code> and <code>cancel</code> see
 * again as their invoked object; the call's service and method (read now, as a
 * {@link GrpcServiceInvokeInfo}) travel with it for the end side's backend. Only acts when
 * {@link GrpcUtils#isExitAllowed} lets the async interceptors act (no sync exit marker, gRPC enabled).
 */
@Singleton
public class GrpcAsyncExitStartInterceptor extends AAsyncExitPointStartInterceptor {

    private static final String INTERCEPTOR = "GrpcAsyncExitStartInterceptor";
    private static final String NAME = "com.fenvetra.grpc." + INTERCEPTOR;
    private static final String DESCRIPTION = "exit.grpc." + INTERCEPTOR;
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.grpc." + INTERCEPTOR);
    private static final int ID = FastInterceptorClassRegistry.Id.GrpcAsyncExitStartInterceptor.ordinal();

    private final GrpcUtils grpcUtils;

    @Inject
    public GrpcAsyncExitStartInterceptor(ATEPConstructorArgs args, GrpcUtils grpcUtils) {
        super(args);
        this.grpcUtils = grpcUtils;
    }

    @Override
    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName, Object[] paramValues,
                                   Throwable thrownException, Object returnValue, int transformationId) {
        // Only a start that returned normally is recorded. Without a record, the end side finds no
        // correlation and reports nothing.
        if (thrownException != null || !grpcUtils.isExitAllowed(true, txMonitor, logger)) {
            return;
        }
        super.onMethodEndTracked(state, invokedObject, className, methodName, paramValues, thrownException, returnValue, transformationId);
    }

    @Override
    protected Object getPayload(Object invokedObject, Object returnValue, Object[] paramValues) {
        // The end interceptor's getPayload returns its invoked object, the same call object, so
        // both sides meet on one key.
        return invokedObject;
    }

    @Override
    public Object getContext(Object invokedObject, Object[] paramValues, Object returnValue) {
        // Built from start's own arguments; it passes a null class name and "start" as the method
        // name.
        return new GrpcServiceInvokeInfo(invokedObject, null, "start", paramValues);
    }

    @Override
    protected TransactionExitPointType getExitPointType() {
        return TransactionExitPointType.WEB_SERVICE;
    }

    /**
     * The parameters are needed at method begin for the context built from them.
     */
    @Override
    public boolean shouldPassParamsToOnMethodBegin() {
        return true;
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

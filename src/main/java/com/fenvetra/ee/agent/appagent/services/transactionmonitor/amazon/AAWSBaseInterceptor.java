/*
 * Shared base for AWS exit-call interceptors. Every intercepted call is reported as a CUSTOM exit
 * named "Amazon Web Services" and counts toward metrics. The backend resolver comes from the
 * generic exit-point delegate registered under that same name when the interceptor is built. Each
 * call gets an AWS exit-call object that keeps the invoked client, and its host is resolved at
 * method begin. No transaction correlation is done at either end and no header carrier is offered,
 * so nothing is propagated downstream. Subclasses supply only the snapshot details for their
 * calls.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.amazon;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFastTransactionExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.IFastBackendResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.generic.AGenericExitPointDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.generic.AGenericExitTypeBackendResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IExitPointDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IRequestDataStore;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

public abstract class AAWSBaseInterceptor extends AFastTransactionExitPointInterceptor {

    /**
     * Fetched once in the constructor and returned for every call, whatever the class, method or
     * arguments are.
     */
    private final AGenericExitTypeBackendResolver backendResolver;

    /**
     * The generic delegate map must hold an entry under "Amazon Web Services" of type
     * AGenericExitPointDelegate. If the entry is missing, the cast yields null and calling it
     * throws NullPointerException. An entry of another type throws ClassCastException.
     */
    public AAWSBaseInterceptor() {
        // the generic AWS delegate supplies the shared backend resolver
        IExitPointDelegate exitPointDelegate = (IExitPointDelegate) TransactionMonitoringService
                .getGenericExitPointDelegates().get("Amazon Web Services");
        backendResolver = ((AGenericExitPointDelegate) exitPointDelegate).getBackendResolver();
    }

    @Override
    protected CurrentExitCall createCurrentExitCall(IBTContext btContext,
                                                    AFastTransactionExitPointInterceptor interceptor,
                                                    Object invokedObject, String className, String methodName,
                                                    Object[] paramValues, int transformationId) {
        // The exit call is tied to this interceptor, and the other arguments go unused here.
        AWSCurrentExitCall currentExitCall = new AWSCurrentExitCall(this);
        // Keeps the invoked object, the client instance, on the exit call.
        currentExitCall.setClient(invokedObject);
        return currentExitCall;
    }

    @Override
    protected boolean isMetricsReporter() {
        return true;
    }

    @Override
    protected boolean isHostResolverOnMethodBegin(CurrentExitCall currentExitCall) {
        // Host resolution happens at method begin for every call, not only some.
        return true;
    }

    @Override
    protected IFastBackendResolver getBackendResolver(Object invokedObject, String className,
                                                      String methodName, Object[] paramValues,
                                                      Throwable thrownException, Object returnValue,
                                                      IRequestDataStore context, CurrentExitCall exitCall) {
        return backendResolver;
    }

    @Override
    protected boolean isTransactionCorrelationOnMethodBegin(int transformationId) {
        // Returning false here and at method end, with no header carrier, means no correlation
        // data is injected into the outgoing call.
        return false;
    }

    @Override
    protected boolean isTransactionCorrelationOnMethodEnd(int transformationId) {
        return false;
    }

    @Override
    protected Object getHeaderCarrier(Object invokedObject, Object[] arguments, Object returnValue) {
        return null;
    }

    /**
     * Re-declared abstract so each concrete AWS interceptor must decide what goes into the
     * snapshot.
     */
    @Override
    protected abstract void addBackendCallDetailsForSnapshot(CurrentExitCall currentExitCall,
                                                             Object invokedObject, String className,
                                                             String methodName, Object[] paramValues,
                                                             Throwable thrownException,
                                                             Object returnValue,
                                                             SnapshotExitCall snapshotExitCall);

    @Override
    protected String getExitPointName() {
        // The same string used to look up the generic delegate in the constructor.
        return "Amazon Web Services";
    }

    @Override
    protected TransactionExitPointType getExitPointType() {
        return TransactionExitPointType.CUSTOM;
    }
    
}

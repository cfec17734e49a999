/*
 * Connects Thrift client calls to the shared fast exit-point interceptor framework in its
 * superclass. For each intercepted call it creates a ThriftCurrentExitCall, reports metrics, and
 * resolves the backend at method begin through one shared resolver. For snapshots it records a
 * class mapping and the properties held by that same resolver. It never correlates transactions:
 * both correlation hooks return false and no header carrier is offered. No exit call is created
 * while the exit-call monitoring config disables custom monitoring for "THRIFT".
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.binary.remoting.thrift;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.snapshot.nonboot.spi.ITransactionSnapshotService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFastTransactionExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.IFastBackendResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IRequestDataStore;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.thrift.ThriftCurrentExitCall;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.constants.CallType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

public class ThriftExitPointInterceptor extends AFastTransactionExitPointInterceptor {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.thrift.ThriftExitPointInterceptor");

    private static final String NAME = "com.fenvetra.ThriftExitPointInterceptor";
    private static final String DESC = "exit.thrift.Exit";
    /**
     * A single resolver instance is shared by every call. getBackendResolver hands it out, and
     * addBackendCallDetailsForSnapshot later reads getPropertiesForThisCall from it, so the
     * snapshot gets whatever that shared object reports for the current call.
     */
    private static final ThriftBackendResolver BACKEND_RESOLVER = ThriftBackendResolver.getInstance();
    /**
     * The id is the ordinal of this interceptor's entry in the registry enum, so reordering that
     * enum changes the value returned here.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.ThriftExitPointInterceptor.ordinal();

    protected CurrentExitCall createCurrentExitCall(IBTContext btContext, 
    		AFastTransactionExitPointInterceptor aFastTransactionExitPointInterceptor, 
    		Object invokedObject,
            String className, String methodName, Object[] paramValues, int transformationId) {

        // The config is looked up again on every call, so a change to the "THRIFT" setting applies
        // to later calls without rebuilding the interceptor. When it is disabled, null is returned
        // instead of an exit call.
        if (TransactionMonitoringService.getTransactionMonitor().getExitCallMonitoringConfig()
                .disableCustomMonitoring("THRIFT")) {
            return null;
        }

        return new ThriftCurrentExitCall(aFastTransactionExitPointInterceptor);
    }

    public int getInterceptorId() {
        return ID;
    }

    public String getName() {
        return NAME;
    }

    public String getDescription() {
        return DESC;
    }

    protected boolean isMetricsReporter() {
        return true;
    }

    /**
     * The backend is resolved when the method begins, not when it ends.
     */
    protected boolean isHostResolverOnMethodBegin(CurrentExitCall currentExitCall) {
        return true;
    }

    protected IFastBackendResolver getBackendResolver(Object invokedObject,
                                                      String className,
                                                      String methodName,
                                                      Object[] paramValues,
                                                      Throwable thrownException,
                                                      Object returnValue,
                                                      IRequestDataStore context,
                                                      CurrentExitCall exitCall) {
        return BACKEND_RESOLVER;
    }

    /**
     * Correlation is off both at begin and at end. Together with the null carrier from
     * getHeaderCarrier, no correlation header is ever written for Thrift calls.
     */
    protected boolean isTransactionCorrelationOnMethodBegin(int transformationId) {
        return false;
    }

    protected boolean isTransactionCorrelationOnMethodEnd(int transformationId) {
        return false;
    }

    protected Object getHeaderCarrier(Object invokedObject, Object[] arguments, Object returnValue) {
        return null;
    }

    protected void addBackendCallDetailsForSnapshot(CurrentExitCall currentExitCall,
                                                    Object invokedObject,
                                                    String className,
                                                    String methodName,
                                                    Object[] paramValues,
                                                    Throwable thrownException,
                                                    Object returnValue,
                                                    SnapshotExitCall exitCallDetail) {
        ITransactionSnapshotService snapshotService = TransactionMonitoringService.getTransactionMonitor().getSnapshotService();
        // The display name is the class name with '$' turned into '.'. For example, "a.Svc$Client"
        // is registered as "Thrift Client - a.Svc.Client" under CallType.THRIFT.
        snapshotService.addClassMapping(className, CallType.THRIFT, "Thrift Client - " + className.replace('$', '.'));
        exitCallDetail.setProperties(BACKEND_RESOLVER.getPropertiesForThisCall());
    }

    protected TransactionExitPointType getExitPointType() {
        return TransactionExitPointType.THRIFT;
    }
}

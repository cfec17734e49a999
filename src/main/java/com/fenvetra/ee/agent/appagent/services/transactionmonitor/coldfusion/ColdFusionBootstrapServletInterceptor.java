package com.fenvetra.ee.agent.appagent.services.transactionmonitor.coldfusion;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.AMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionMonitor;
import com.fenvetra.ee.controller.api.constants.CallType;

/**
 * Runs on ColdFusion's bootstrap servlet's service method: the servlet only hands requests to the
 * ColdFusion engine, so it is shown in snapshot call graphs as "ColdFusion" rather than under its
 * class name.
 */
public class ColdFusionBootstrapServletInterceptor extends AMethodInterceptor {

    static final String DISPLAY_NAME = "ColdFusion";

    public ColdFusionBootstrapServletInterceptor() {
    }

    @Override
    public Object onMethodBegin(Object invokedObject, String className, String methodName, Object[] paramValues,
                                int transformationId) {
        ITransactionMonitor txMonitor = TransactionMonitoringService.getTransactionMonitor();
        // The mapping is added only when none exists for the class, so a mapping already present
        // is not replaced and later requests skip the add.
        if (txMonitor != null && txMonitor.getSnapshotService() != null && className != null
                && !txMonitor.getSnapshotService().hasMappingForClassName(className)) {
            txMonitor.getSnapshotService().addClassMapping(className, CallType.SERVLET, DISPLAY_NAME);
        }
        // No state: onMethodEnd is never called, since shouldCallOnMethodEnd is false.
        return null;
    }

    @Override
    public void onMethodEnd(Object state, Object invokedObject, String className, String methodName, Object[] paramValues,
                            Throwable thrownException, Object returnValue, int transformationId) {
    }

    @Override
    public boolean shouldPassParamsToOnMethodBegin() {
        // The parameters are not used.
        return false;
    }

    @Override
    public boolean shouldCallOnMethodEnd() {
        return false;
    }
}

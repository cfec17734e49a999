package com.fenvetra.ee.agent.appagent.services.transactionmonitor.json;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.AMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionMonitor;
import com.fenvetra.ee.controller.api.constants.CallType;

/**
 * Runs on org.json.JSONObject's get and getString: shows the JSON binding in snapshot call graphs
 * under a readable name, once per class, so time spent reading request JSON is recognisable.
 */
public class JSONBindingInterceptor extends AMethodInterceptor {

    static final String DISPLAY_NAME = "JSON Binding";

    public JSONBindingInterceptor() {
    }

    @Override
    public Object onMethodBegin(Object invokedObject, String className, String methodName, Object[] paramValues,
                                int transformationId) {
        ITransactionMonitor txMonitor = TransactionMonitoringService.getTransactionMonitor();
        // The mapping is added only for a class name that has none yet, so repeated calls on the
        // same class add nothing. Without a monitor or snapshot service the call is ignored.
        if (txMonitor != null && txMonitor.getSnapshotService() != null && className != null
                && !txMonitor.getSnapshotService().hasMappingForClassName(className)) {
            txMonitor.getSnapshotService().addClassMapping(className, CallType.POJO, DISPLAY_NAME);
        }
        // No state is needed, since onMethodEnd is not called and parameters are not passed in.
        return null;
    }

    @Override
    public void onMethodEnd(Object state, Object invokedObject, String className, String methodName, Object[] paramValues,
                            Throwable thrownException, Object returnValue, int transformationId) {
    }

    @Override
    public boolean shouldPassParamsToOnMethodBegin() {
        return false;
    }

    @Override
    public boolean shouldCallOnMethodEnd() {
        return false;
    }
}

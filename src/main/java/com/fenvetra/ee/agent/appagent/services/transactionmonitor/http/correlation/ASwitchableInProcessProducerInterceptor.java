package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.ActivityInProcessProducerInterceptor;
import dagger.Lazy;

/**
 * Marks the object a request or call hands over with its transaction, so the consumer side
 * continues it; does nothing while the subclass's monitoring switch is off.
 */
public abstract class ASwitchableInProcessProducerInterceptor extends ActivityInProcessProducerInterceptor {

    private final String disabledMessage;

    protected ASwitchableInProcessProducerInterceptor(Lazy<TransactionMonitoringService> transactionMonitoringService,
                                                      String disabledMessage) {
        super(transactionMonitoringService);
        this.disabledMessage = disabledMessage;
    }

    /**
     * Whether the monitoring this interceptor belongs to is on.
     */
    protected abstract boolean isMonitoringOn();

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {
        if (!isMonitoringOn()) {
            getLogger().trace(disabledMessage);
            return null;
        }
        return super.onMethodBeginTracked(invokedObject, className, methodName, paramValues, transformationId);
    }

    @Override
    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, int transformationId) {
        if (!isMonitoringOn()) {
            return;
        }
        super.onMethodEndTracked(state, invokedObject, className, methodName, paramValues, thrownException, returnValue, transformationId);
    }
}

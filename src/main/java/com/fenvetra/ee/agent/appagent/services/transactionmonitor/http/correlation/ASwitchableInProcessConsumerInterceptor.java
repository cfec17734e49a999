package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation.AsyncCorrelationADDRepository;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.ActivityInProcessConsumerInterceptor;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import dagger.Lazy;

/**
 * Continues, on the thread that handles an HTTP response (or the end of a request), the transaction
 * that made the call; does nothing while the subclass's monitoring switch is off.
 */
public abstract class ASwitchableInProcessConsumerInterceptor extends ActivityInProcessConsumerInterceptor {

    private final IADLogger switchLogger;
    private final String disabledMessage;

    protected ASwitchableInProcessConsumerInterceptor(Lazy<TransactionMonitoringService> transactionMonitoringService,
                                                      AsyncCorrelationADDRepository asyncCorrelationADDRepository,
                                                      IADLogger switchLogger, String disabledMessage) {
        super(transactionMonitoringService, asyncCorrelationADDRepository);
        this.switchLogger = switchLogger;
        this.disabledMessage = disabledMessage;
    }

    /**
     * Whether the monitoring this interceptor belongs to is on.
     */
    protected abstract boolean isMonitoringOn();

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {
        // The switch is read on every call, so turning monitoring off stops continuations at once;
        // the message is logged at trace level on each skipped call.
        if (!isMonitoringOn()) {
            switchLogger.trace(disabledMessage);
            return null;
        }
        return super.onMethodBeginTracked(invokedObject, className, methodName, paramValues, transformationId);
    }

    @Override
    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, int transformationId) {
        // The switch is read again here, not remembered from begin. If it is turned on mid-call,
        // the base end hook runs with the null state begin returned; if it is turned off mid-call,
        // the end hook is skipped.
        if (!isMonitoringOn()) {
            return;
        }
        super.onMethodEndTracked(state, invokedObject, className, methodName, paramValues, thrownException, returnValue, transformationId);
    }
}

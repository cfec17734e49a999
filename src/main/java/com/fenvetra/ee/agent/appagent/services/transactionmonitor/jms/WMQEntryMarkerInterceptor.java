package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms;

import com.fenvetra.ee.agent.appagent.services.bciengine.AFastTrackedMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionMonitor;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Marks the thread as inside a message-driven entry (an MQ listener loop) while the marked method
 * runs, so that a receive inside it ends the transaction the previous message started instead of
 * being recorded as an exit call (see JMSReceiveExitPointInterceptor). The marker set at begin is
 * cleared at end only by the call that set it.
 */
@Singleton
public class WMQEntryMarkerInterceptor extends AFastTrackedMethodInterceptor {

    private static final String NAME = "com.fenvetra.WMQEntryMarkerInterceptor";

    @Inject
    public WMQEntryMarkerInterceptor() {
    }

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues,
                                       int transformationId) {
        IBTContext btContext = btContext();
        // A nested marked call finds the marker already set and returns null, so only the
        // outermost call clears it at end.
        if (btContext == null || btContext.isInJMSEntryMarker()) {
            return null;
        }
        btContext.setJMSEntryMarker(true);
        // Boolean.TRUE is the state passed to end, and it tells end that this call set the marker.
        return Boolean.TRUE;
    }

    @Override
    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName,
                                   Object[] paramValues, Throwable thrownException, Object returnValue, int transformationId) {
        // The identity comparison works because begin returns exactly the Boolean.TRUE constant or
        // null.
        if (state != Boolean.TRUE) {
            return;
        }
        // The context is looked up again here. If none is found now, the marker stays set.
        IBTContext btContext = btContext();
        if (btContext != null) {
            btContext.setJMSEntryMarker(false);
        }
    }

    private static IBTContext btContext() {
        ITransactionMonitor txMonitor = TransactionMonitoringService.getTransactionMonitor();
        return txMonitor == null ? null : txMonitor.getBTContext();
    }

    /**
     * Setting the marker needs neither the parameters nor the return value.
     */
    @Override
    public boolean shouldPassParamsToOnMethodBegin() {
        return false;
    }

    @Override
    public boolean shouldPassReturnValueToOnMethodEnd() {
        return false;
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getDescription() {
        return "entry.mq.Marker";
    }
}

package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async;

import com.appdynamics.opentelemetry.api.OtelSpan;
import com.fenvetra.ee.agent.appagent.services.bciengine.AFastTrackedMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionIdentificationContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.util.clock.ClockUtils;

/**
 * Superclass of the interceptors on the method that hands an async exit call over to the
 * framework (the request is queued or written, the response comes on another thread). At the
 * end of that method it records, under the call's payload, the transaction that started the
 * call, the start time of its current exit call, the client span and a framework context; the
 * matching {@link AAsyncExitPointEndInterceptor} looks this up by the same payload to end the
 * exit call.
 */
public abstract class AAsyncExitPointStartInterceptor extends AFastTrackedMethodInterceptor {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.AAsyncExitPointStartInterceptor");

    protected final TransactionMonitor txMonitor;

    public AAsyncExitPointStartInterceptor(ATEPConstructorArgs args) {
        this.txMonitor = args.getTransactionMonitor();
    }

    /**
     * The object both sides of the call can reach: the request, the channel, the query.
     */
    protected abstract Object getPayload(Object invokedObject, Object returnValue, Object[] paramValues);

    protected abstract TransactionExitPointType getExitPointType();

    /**
     * Framework data the end side needs and can no longer read (for HTTP, the target host).
     * None by default.
     */
    public Object getContext(Object invokedObject, Object[] paramValues, Object returnValue) {
        return null;
    }

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {
        // Nothing is done at method begin. Recording waits for the end so a subclass can take the
        // payload or context from the return value.
        return null;
    }

    /**
     * Records the correlation info when a transaction is in progress and the call has a payload;
     * otherwise nothing is recorded and the end side reports no async exit.
     */
    @Override
    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName,
                                   Object[] paramValues, Throwable thrownException, Object returnValue, int transformationId) {
        // Without a transaction there is nothing to correlate, and the end side later finds no
        // info for this payload.
        ICurrentTransactionContext ctc = txMonitor.getCurrentTransaction();
        if (ctc == null) {
            logger.trace("No transaction in progress, async exit start not tracked");
            return;
        }
        Object payload = getPayload(invokedObject, returnValue, paramValues);
        if (payload == null) {
            logger.debug("No payload for async exit start of type " + getExitPointType());
            return;
        }

        // Both clocks are read back to back so the nano start can be derived from the milli start.
        long nowMS = ClockUtils.getCurrentTime();
        long nowNS = System.nanoTime();
        long startTimeInMS = nowMS;
        CurrentExitCall currentExitCall = ctc.getCurrentExitCall();
        // A start of 0 or less on the current exit call is ignored and now is used. Example: now
        // 1000 ms, exit call started at 990 ms, so the nano start is nowNS minus 10,000,000.
        if (currentExitCall != null && currentExitCall.getStartTimeInMillis() > 0) {
            startTimeInMS = currentExitCall.getStartTimeInMillis();
        }
        // The nano start is moved back by the same distance as the milli start.
        long startTimeInNS = nowNS - (nowMS - startTimeInMS) * 1000000L;

        OtelSpan span = null;
        TransactionIdentificationContext tic = ctc.getTransactionIdentificationContext();
        if (tic != null) {
            span = tic.getOtelSpan();
        }

        // Only the transaction's hash is kept, so the info holds no reference to the transaction.
        // Sequence and snapshot exit call are left null. Info is recorded even when the method
        // threw.
        AsyncExitCorrelationInfo info = new AsyncExitCorrelationInfo(ctc.hashCode(), startTimeInMS, startTimeInNS,
                null, null, span, getContext(invokedObject, paramValues, returnValue));
        if (logger.isDebugEnabled()) {
            logger.debug("Tracking async exit start of type " + getExitPointType() + " for payload " + payload + ": " + info);
        }
        // The end side finds this info only if its getPayload yields the same payload object for
        // the call.
        txMonitor.trackAsyncExitCorrelationInfo(payload, info);
    }

    @Override
    public boolean shouldCallOnMethodEnd() {
        // Must stay true, since all of the recording happens in onMethodEndTracked.
        return true;
    }
}

/*
 * Intercepts a Netty 4 consumer method on the server side and decides whether the parent
 * in-process consumer interceptor may start tracking, returning a byte status that
 * onMethodEndTracked reads back. The begin hook returns null when Netty is disabled, the validator
 * rejects the call, no payload is extracted, or the payload is not a server socket. If a
 * transaction is already current on the thread, it either drops the payload's correlation entry
 * and returns null, or, when ctc.isInsideVertxMessageReply() is true, stashes the BT context so
 * the parent can begin a fresh one. Bit 0x40 in the returned status records that the stash must be
 * popped after the parent's end hook runs.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.ThreadLocalManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation.AsyncCorrelationADDRepository;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.ActivityInProcessConsumerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.CustomActivityContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.CustomActivityUtil;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.ErrorObjectFactory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.NettyConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;

import dagger.Lazy;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class NettyV4ConsumerInterceptor extends ActivityInProcessConsumerInterceptor {

    private static final String INTERCEPTOR = "NettyV4ConsumerInterceptor";
    private static final String NAME = "com.fenvetra." + INTERCEPTOR;
    private static final String DESC = "entry.netty.v4.http." + INTERCEPTOR;
    /**
     * The ordinal of this interceptor's entry in FastInterceptorClassRegistry.Id, so reordering
     * that enum changes what getInterceptorId reports.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.NettyV4ConsumerInterceptor.ordinal();
    private static final String LOGGER_NAME = "com.fenvetra.tm.netty.v4." + INTERCEPTOR;

    /**
     * Taken from ATEPConstructorArgs once at construction; used for correlation cleanup and error
     * reporting in the begin hook.
     */
    private final TransactionMonitor transactionMonitor;
    private final NettyConfiguration nettyConfiguration;
    private final ThreadLocalManager threadLocalManager;
    private final NettyV4Utils nettyV4Utils;

    @Inject
    public NettyV4ConsumerInterceptor(Lazy<TransactionMonitoringService> transactionMonitoringService,
                                      AsyncCorrelationADDRepository asyncCorrelationADDRepository,
                                      ATEPConstructorArgs args,
                                      NettyConfiguration nettyConfiguration,
                                      ThreadLocalManager threadLocalManager, NettyV4Utils nettyV4Utils) {
        super(transactionMonitoringService, asyncCorrelationADDRepository);
        this.transactionMonitor = args.getTransactionMonitor();
        this.nettyConfiguration = nettyConfiguration;
        this.threadLocalManager = threadLocalManager;
        this.nettyV4Utils = nettyV4Utils;
    }

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues,
                                       int transformationId) {
        // Checked before any context lookup, so disabling Netty yields a null state, which
        // onMethodEndTracked also treats as nothing to do.
        if (!nettyConfiguration.isEnabled()) {
            logger.trace("Returning as Netty configuration is disabled");
            return null;
        }

        CustomActivityContext activityContext = getCustomActivityContext(transformationId);
        if (!CustomActivityUtil.isValid(activityContext.getInstrumentationPointValidatorConfig(), invokedObject,
                className, methodName, paramValues, null, null)) {
            logger.trace("Returning as instrumentation point does not match validator config.");
            return null;
        }

        Object payload = extractPayload(activityContext, invokedObject, className, methodName, paramValues, transformationId);
        if (payload == null) {
            return null;
        }

        // Only payloads NettyV4Utils reports as server sockets go on; client pipeline traffic
        // stops here with a null state.
        if (!nettyV4Utils.isServerSocket(payload, logger)) {
            if (logger.isDebugEnabled()) {
                logger.debugParams("Returning as it is in a client pipeline. payload {} at {}#{}",
                        new Object[]{descriptionOf(paramValues), className, methodName});
            }
            return null;
        }

        IBTContext btContext = threadLocalManager.heavyDutyExtractOrCreateBTContext();
        ICurrentTransactionContext ctc = btContext.getCurrentTransaction();
        boolean btContextStashed = false;

        // An existing transaction means this call joins it rather than starting one; the payload's
        // correlation entry is removed only when the activity context asks to consume it on
        // lookup.
        if (ctc != null) {
            if (!ctc.isInsideVertxMessageReply() ) {
                if (payload != null && activityContext.shouldConsumePayloadOnLookup()) {
                    transactionMonitor.removeInstanceForCorrelationInfo(payload);
                }
                return null;
            }
            if (logger.isDebugEnabled()) {
                logger.debugParams("netty http entry ended at vertx message reply, stash ctc: {}",
                        new Object[]{descriptionOf(ctc)});
            }
            // Stashing hides the current BT context so the parent's begin hook sees no active
            // transaction and may create a new one.
            btContext.stashCurrentBTContext();
            btContextStashed = true;
        }

        // The parent's status is a Byte or null; the later casts rely on this.
        Object status = super.onMethodBeginTracked(invokedObject, className, methodName, paramValues, transformationId);

        // a Throwable passed as the second argument is reported as an error
        if (paramValues.length >= 2 && paramValues[1] instanceof Throwable) {
            logger.debugParams("reporting detected throwable {}", new Object[]{paramValues[1]});
            // reportError records a generic error object built from the Throwable, while the next
            // call ties the same Throwable to the current transaction.
            transactionMonitor.getErrorMonitor().
                    reportError(ErrorObjectFactory.getErrorObject(paramValues[1], null, -1L));
            // report the error to the span
            transactionMonitor.getErrorMonitor().reportSpanError((Throwable)paramValues[1], transactionMonitor.getCurrentTransaction());
        }

        // Example: a parent status of 0x02 with a current transaction passes ownsCTC and becomes
        // 0x42, so the end hook pops the stash; a status of 0x00 fails it and the stash is popped
        // at once.
        if (btContextStashed) {
            if (!ownsCTC(btContext.getCurrentTransaction(), status)) {
                // Popping here puts back the context that was current before this call, since no
                // new transaction took its place.
                btContext.popCurrentBTContext();
                if (logger.isDebugEnabled()) {
                    logger.debugParams("ctc stash failed for vertx message, recover ctc {}",
                            new Object[]{descriptionOf(btContext.getCurrentTransaction())});
                }
            } else {
                if (logger.isDebugEnabled()) {
                    logger.debugParams("ctc stashed for vertx message, new ctc {}",
                            new Object[]{descriptionOf(btContext.getCurrentTransaction())});
                }
                // mark the status so the stashed context is restored on method end
                status = (byte) (((Byte) status).byteValue() | 0x40);
            }
        }

        return status;
    }

    @Override
    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName,
                                   Object[] paramValues, Throwable thrownException, Object returnValue,
                                   int transformationId) {
        if (state == null) {
            logger.trace("Returning as state is null.");
            return;
        }

        // Bit 0x40 is set only by onMethodBeginTracked after a successful stash, e.g. 0x42 gives
        // true and 0x02 gives false.
        boolean isBTContextStashed = (((Byte) state).byteValue() & 0x40) > 0;
        super.onMethodEndTracked(state, invokedObject, className, methodName, paramValues, thrownException,
                returnValue, transformationId);

        // The pop runs after the parent's end hook, so the new transaction is ended before the
        // stashed context is made current again.
        if (isBTContextStashed) {
            threadLocalManager.heavyDutyExtractOrCreateBTContext().popCurrentBTContext();
            if (logger.isDebugEnabled()) {
                logger.debugParams("stashed ctc recovered, recovered ctc {}",
                        new Object[]{descriptionOf(threadLocalManager.heavyDutyExtractOrCreateBTContext().getCurrentTransaction())});
            }
        }
    }

    /**
     * True only when a transaction is current and the status has bit 0x02 set; e.g. state 0x03
     * gives true, 0x01 gives false, and null gives false without a cast.
     */
    private boolean ownsCTC(ICurrentTransactionContext ctc, Object state) {
        return ctc != null &&
               state != null &&
              (((Byte) state).byteValue() & 2) > 0;

    }

    /**
     * The identity accessors return the fixed constants declared at the top of the class.
     */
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
        return DESC;
    }

    @Override
    public String getLoggerName() {
        return LOGGER_NAME;
    }
}

/*
 * Manages per-message transactions on a thread that pulls messages with a receive call. Each
 * intercepted call first ends the transaction left from the previous message, through a chained
 * SpringIntegrationReceiveLoopEntryInterceptor. After the call returns a non-null message, it
 * starts a new transaction from that message. As a result, a transaction spans the code that
 * handles one message, up to the next receive. Both steps run only while the BT context is inside
 * the receive-enclosing entry marker. A failure on either side falls back to
 * forceAbortTransaction. The single chained interceptor is shared across threads and is locked
 * while its return value is set and its begin hook runs.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.spring.integration;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.snapshot.Snapshot;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CorrelationHeader;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CorrelationHeaders;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContextConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.config.APOJOEntryPointInterceptor;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class SpringIntegrationReceiveEntryInterceptor extends APOJOEntryPointInterceptor {

    /**
     * The constant interceptor NAME
     */
    private static final String NAME = "com.fenvetra.SpringIntegrationReceiveEntryInterceptor";

    /**
     * The DESC for interceptor.
     */
    private static final String DESC = "entry.spring.ReceiveInterceptor";

    private static final int ID = FastInterceptorClassRegistry.Id.SpringIntegrationReceiveEntryInterceptor.ordinal();

    /**
     * The chained interceptor does the actual start and end; it is built directly rather than
     * injected.
     */
    private final SpringIntegrationReceiveLoopEntryInterceptor entryPointInterceptor;
    private final ITransactionMonitor txMonitor;
    private final TraceContextConfiguration traceContextConfiguration;

    @Inject
    public SpringIntegrationReceiveEntryInterceptor(ATEPConstructorArgs epArgs) {
        super(epArgs);
        this.txMonitor = epArgs.getTransactionMonitor();
        this.traceContextConfiguration = epArgs.getTraceContextConfiguration();
        entryPointInterceptor = new SpringIntegrationReceiveLoopEntryInterceptor();
    }

    /**
     * On the receive thread, ends the transaction that the chained SpringIntegrationReceiveLoopEntryInterceptor
     * started for the previously received message. A new one is started in onMethodEndTracked, so that the
     * transaction spans the user code handling the message.
     */
    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues,
                                       int transformationId) {
        try {
            IBTContext btContext = txMonitor.getBTContext();
            // The context is captured before ending, so the log lines below can name it after it
            // is removed.
            ICurrentTransactionContext ctc = btContext.getCurrentTransaction();
            // on the receive thread, end the transaction started for the previous message
            if (btContext.isInSpringIntegrationMessageChannelReceiveEnclosingEntryMarker() && btContext.getCurrentTransaction() != null) {
                // The state for the chained end hook is built here, because the state returned by
                // the chained begin call in onMethodEndTracked is not kept.
                Byte contextOwnershipState = getContextOwnershipState((byte) 3);
                // No exception or return value is passed, because they belong to the current
                // receive and not to the previous message's transaction.
                entryPointInterceptor.onMethodEndTracked(contextOwnershipState, invokedObject, className, methodName, paramValues, null, null,
                        transformationId);
                // The end hook is expected to clear the thread's transaction; if one is still
                // present, it is force-aborted so the next message can start clean.
                if (btContext.getCurrentTransaction() == null) {
                    logger.debugParams("Ended transaction = {}", new Object[]{ctc});
                } else {
                    logger.debugParams("Failed to end transaction = {}", new Object[]{ctc});
                    forceAbortTransaction();
                }
            }
        } catch (Throwable e) {
            logger.error("Error ending transaction - ", e);
            forceAbortTransaction();
        }
        // Always null, and onMethodEndTracked does not use the state it receives.
        return null;
    }

    /**
     * Marks the current transaction ended under its own lock and aborts its snapshot if one is
     * being taken. It then removes the transaction from the monitor, even when none was found.
     * Errors are logged and not rethrown.
     */
    protected void forceAbortTransaction() {
        try {
            ICurrentTransactionContext currentTransaction = txMonitor.getCurrentTransaction();
            logger.warn("Force aborting transaction >>  " + currentTransaction);
            if (currentTransaction != null) {
                synchronized (currentTransaction) {
                    currentTransaction.setTransactionEnded(true);
                }
                if (currentTransaction.isSnapshotEnabled()) {
                    Snapshot snapshot = currentTransaction.getSnapshot();
                    if (null != snapshot) {
                        snapshot.forceAbort();
                    }
                }
            }
            txMonitor.removeTransaction();
        } catch (Throwable t) {
            logger.error("Error force aborting transaction - ", t);
        }
    }

    /**
     * Starts a transaction for the received message, continuing trace context and correlation from its headers.
     */
    @Override
    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName, Object[] paramValues,
                                   Throwable thrownException, Object returnValue, int transformationId) {
        try {
            IBTContext btContext = txMonitor.getBTContext();

            // Nothing starts outside the receive marker, when a transaction is still active, or
            // when the receive returned no message.
            if (!btContext.isInSpringIntegrationMessageChannelReceiveEnclosingEntryMarker() || btContext.getCurrentTransaction() != null
                    || returnValue == null) {
                return;
            }
            // we find this receiver thread, let's find the returnValue from receive and check correlation header to continue transaction
            // Transaction propagation here is dealt differently since every return value is considered as a new
            // event flow
            if (traceContextConfiguration.isPropagationEnabled()) {
                // Trace context is read from the received message (the return value), not from the
                // call parameters as on the handler path.
                String traceparent = SpringIntegrationHelper.readHeaderFromMessage(returnValue,
                        TraceContext.TRACEPARENT_HEADER_OBJECT_ARRAY);
                if (traceparent != null) {
                    String tracestate = SpringIntegrationHelper.readHeaderFromMessage(returnValue,
                            TraceContext.TRACESTATE_HEADER_OBJECT_ARRAY);
                    txMonitor.setUpTraceContext(traceparent, tracestate);
                }
            }
            // The correlation header is looked up on the same message, using the shared
            // correlation header name array.
            String header = SpringIntegrationHelper.readHeaderFromMessage(returnValue, CorrelationHeader.getCorrelationHeaderObjectArray());
            logger.debugParams("Header read = {}", new Object[]{header});
            if (header != null) {
                // Correlation is set up only when the header exists; otherwise the chained begin
                // hook starts an unlinked transaction.
                txMonitor.setUpCorrelationSelfCleanup(CorrelationHeaders.create(header));
            }
            // The lock stops another receive thread from replacing returnValue between setting it
            // and the begin call that may read it for the propagator.
            synchronized (entryPointInterceptor) {
                entryPointInterceptor.setReturnValue(returnValue);
                // The returned begin state is discarded; the matching end uses the state built in
                // onMethodBeginTracked instead.
                entryPointInterceptor.onMethodBeginTracked(invokedObject, className, methodName, paramValues, transformationId);
            }

            if (logger.isDebugEnabled()) {
                if (btContext.getCurrentTransaction() != null) {
                    logger.debugParams("Started transaction = {}", new Object[]{btContext.getCurrentTransaction()});
                } else {
                    logger.debug("Failed to start transaction");
                }
            }
        } catch (Throwable e) {
            // A failed start is force-aborted, so a partial transaction does not linger into the
            // next receive.
            logger.error("Error beginning a transaction - ", e);
            forceAbortTransaction();
        }
    }

    /**
     * @see com.fenvetra.ee.agent.appagent.kernel.spi.interceptor.IFastInterceptor#getInterceptorId
     */
    public int getInterceptorId() {
        return ID;
    }

    /**
     * @see com.fenvetra.ee.agent.appagent.kernel.spi.interceptor.IFastInterceptor#getName
     */
    @Override
    public String getName() {
        return NAME;
    }

    /**
     * @see com.fenvetra.ee.agent.appagent.kernel.spi.interceptor.IFastInterceptor#getDescription
     */
    public String getDescription() {
        return DESC;
    }

    @Override
    public String getLoggerName() {
        return "com.fenvetra.tm.springintegration.SpringIntegrationReceiveEntryInterceptor";
    }
}

/*
 * Intercepts the start of a message-handling method and joins the caller's transaction when the
 * incoming message carries a correlation header. The message is always taken from the second
 * argument. When propagation is enabled, trace context is first set up from the message's
 * traceparent and tracestate headers. Correlation headers are then read through
 * VertxMessageReflectorUtils and handed to the transaction monitor, and only after that does the
 * superclass entry logic run. isCorrelationHeaderFound reads the same header again for the
 * superclass, and addDisplayNameForSnapshot registers the class as a POJO call before the
 * superclass adds its own display name.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.message;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.snapshot.nonboot.spi.ITransactionSnapshotService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CorrelationHeaders;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IMatchPointPayload;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContextConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.config.APOJOEntryPointInterceptor;
import com.fenvetra.ee.agent.util.transactionmonitor.InterceptorStateUtils;
import com.fenvetra.ee.controller.api.constants.CallType;
import com.fenvetra.ee.util.string.StringOperations;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class VertxMessageEntryInterceptor extends APOJOEntryPointInterceptor {

    private static final String INTERCEPTOR = "VertxMessageEntryInterceptor";
    private static final String NAME ="com.fenvetra." + INTERCEPTOR;
    private static final String DESC ="entry.vertx.message." + INTERCEPTOR ;
    /**
     * Enum ordinal, so the value depends on the declaration order of the registry's Id constants.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.VertxMessageEntryInterceptor.ordinal();

    private final ITransactionMonitor transactionMonitor;
    private final VertxMessageEntryConfiguration vertxMessageEntryConfiguration;
    private final TraceContextConfiguration traceContextConfiguration;

    @Inject
    public VertxMessageEntryInterceptor(ATEPConstructorArgs args, VertxMessageEntryConfiguration configuration) {
        transactionMonitor = args.getTransactionMonitor();
        vertxMessageEntryConfiguration = configuration;
        this.traceContextConfiguration = args.getTraceContextConfiguration();
    }

    public int getInterceptorId() {
        return ID;
    }

    @Override
    public String getName() {
        return NAME;
    }

    public String getDescription() {
        return DESC;
    }

    @Override
    public String getLoggerName() {
        return "com.fenvetra.tm.vertx.message." + INTERCEPTOR;
    }

    @Override
    public Object onMethodBeginTracked(Object invokedObject,
                                       String className,
                                       String methodName,
                                       Object[] paramValues,
                                       int transformationId) {
        // Returning null means no state is tracked and the superclass is never asked to begin
        // anything.
        if (!vertxMessageEntryConfiguration.isEnabled()) {
            return null;
        }

        // The message sits at index 1, so a call with fewer than two arguments cannot be handled;
        // it is logged and skipped.
        if (paramValues == null || paramValues.length < 2) {
            logger.warn("Error in retrieving the parameter values.");
            return null;
        }

        Object vertxRequest = paramValues[1];

        if (traceContextConfiguration.isPropagationEnabled()) {
            String traceparentHeader = VertxMessageReflectorUtils.getTraceparentHeader(vertxRequest);
            // tracestate is read only when traceparent exists, and it is passed on even if it is
            // null.
            if (traceparentHeader != null) {
                String tracestateHeader = VertxMessageReflectorUtils.getTracestateHeader(vertxRequest);
                transactionMonitor.setUpTraceContext(traceparentHeader, tracestateHeader);
            }
        }

        final CorrelationHeaders headers = VertxMessageReflectorUtils.getCorrelationHeaders(logger, vertxRequest);
        logger.debugParams("Header read = {}", new Object[]{headers});
        // Tracking starts only when a singularity header is present; without one the method
        // returns null and the superclass is not called, though trace context may already have
        // been set above.
        if (headers.getSingularityHeader() != null) {
            // Correlation is set up before the superclass begin runs. The returned flag, ownsCRC,
            // is merged into the superclass's state by InterceptorStateUtils.mergeStatus.
            final boolean ownsCRC = transactionMonitor.setUpCorrelation(headers);
            return InterceptorStateUtils.mergeStatus(super.onMethodBeginTracked(invokedObject,
                    className,
                    methodName,
                    paramValues,
                    transformationId), ownsCRC);
        }

        return null;
    }

    @Override
    protected boolean isCorrelationHeaderFound(Object invokedObject,
                                               String className,
                                               String methodName,
                                               Object[] paramValues) {
        // Precondition: paramValues must hold at least two entries, because this method does not
        // check the length itself.
        Object vertxRequest = paramValues[1];

        String correlationHeader = VertxMessageReflectorUtils.getCorrelationHeaders(logger, vertxRequest).getSingularityHeader();
        // A header that StringOperations.isEmpty treats as empty counts as not found, whereas
        // onMethodBeginTracked checks only for null.
        return !StringOperations.isEmpty(correlationHeader);
    }

    @Override
    protected void addDisplayNameForSnapshot(IBTContext btContext, String className, IMatchPointPayload payload) {
        ITransactionSnapshotService snapshotService = TransactionMonitoringService.getTransactionMonitor().getSnapshotService();
        // The class name is mapped to itself with the POJO call type before the superclass adds
        // its display name.
        snapshotService.addClassMapping(className, CallType.POJO, className);
        super.addDisplayNameForSnapshot(btContext, className, payload);
    }
}

/*
 * Common entry logic for Axon message handling. On method entry it reads trace context and
 * correlation headers from the first argument, and it continues an upstream transaction only when
 * a correlation header is present. Subclasses supply how headers are read from a message and which
 * logger name is used; the begin, snapshot and header-check steps here call those hooks.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.axon;

import com.fenvetra.ee.agent.appagent.services.snapshot.nonboot.spi.ITransactionSnapshotService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CorrelationHeaders;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IMatchPointPayload;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContextConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.config.APOJOEntryPointInterceptor;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.transactionmonitor.InterceptorStateUtils;
import com.fenvetra.ee.controller.api.constants.CallType;
import com.fenvetra.ee.util.string.StringOperations;

abstract class AAxonEntryInterceptor extends APOJOEntryPointInterceptor {

    private final ITransactionMonitor transactionMonitor;
    private final AxonConfiguration axonConfiguration;
    private final TraceContextConfiguration traceContextConfiguration;

    public AAxonEntryInterceptor(ATEPConstructorArgs args, AxonConfiguration axonConfiguration) {
        super(args);
        this.transactionMonitor = args.getTransactionMonitor();
        this.axonConfiguration = axonConfiguration;
        this.traceContextConfiguration = args.getTraceContextConfiguration();
    }

    /**
     * Returns null when entry is disabled, when the argument is missing, or when no correlation
     * header is found. Trace context is set up before correlation and independently of it, and
     * tracestate is read only when a traceparent exists. When correlation proceeds, the parent's
     * begin result is merged with whether setUpCorrelation succeeded.
     */
    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues,
                                       int transformationId) {
        if(!axonConfiguration.isEntryEnabled()) {
            return null;
        }
        if (paramValues == null || paramValues.length < 1) {
            logger.debug("Could not retrieve the parameter for Axon Entry");
            return null;
        }
        if (traceContextConfiguration.isPropagationEnabled()) {
            String traceparentHeaderValue = getTraceparentHeader(paramValues[0], logger);
            if (traceparentHeaderValue != null) {
                String tracestateHeaderValue = getTracestateHeader(paramValues[0], logger);
                transactionMonitor.setUpTraceContext(traceparentHeaderValue, tracestateHeaderValue);
            }
        }
        CorrelationHeaders headers = getCorrelationHeaders(paramValues[0], logger);
        // only continue the transaction when a correlation header is present
        logger.traceParams("Header read at AxonEntry = {}", new Object[]{headers.getSingularityHeader()});
        if (headers.getSingularityHeader() != null) {
            boolean correlationSet = transactionMonitor.setUpCorrelation(headers);
            return InterceptorStateUtils.mergeStatus(super.onMethodBeginTracked(invokedObject, className, methodName, paramValues, transformationId), correlationSet);
        }
        return null;
    }

    /**
     * Each hook receives paramValues[0], the message, together with the calling interceptor's
     * logger.
     */
    abstract CorrelationHeaders getCorrelationHeaders(Object message, IADLogger logger);

    abstract String getTraceparentHeader(Object message, IADLogger logger);

    abstract String getTracestateHeader(Object message, IADLogger logger);

    /**
     * Uses an emptiness check, so an empty correlation header counts as absent here, whereas
     * onMethodBeginTracked goes ahead for any non-null value.
     */
    @Override
    protected boolean isCorrelationHeaderFound(Object invokedObject, String className, String methodName, Object[] paramValues) {
        if (paramValues == null || paramValues.length < 1) {
            logger.debug("Could not retrieve the parameter for Axon Entry");
            return false;
        }
        CorrelationHeaders headers = getCorrelationHeaders(paramValues[0], logger);
        return !StringOperations.isEmpty(headers.getSingularityHeader());
    }

    /**
     * Registers the class name as its own display name under CallType.MESSAGE in the snapshot
     * service before the parent adds its display name.
     */
    @Override
    protected void addDisplayNameForSnapshot(IBTContext btContext, String className, IMatchPointPayload payload) {
        ITransactionSnapshotService transactionSnapshotService = transactionMonitor.getSnapshotService();
        transactionSnapshotService.addClassMapping(className, CallType.MESSAGE, className);
        super.addDisplayNameForSnapshot(btContext, className,payload);
    }

    /**
     * Routes the logger name to the subclass hook so that each Axon variant logs under its own
     * name.
     */
    @Override
    public String getLoggerName() {
        return getAxonLoggerName();
    }

    abstract String getAxonLoggerName();
}

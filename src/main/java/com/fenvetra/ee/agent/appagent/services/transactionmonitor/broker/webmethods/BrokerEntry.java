/*
 * Entry-point interceptor for a trigger that processes an incoming broker message. Before running
 * the POJO entry logic in its superclass, it pulls trace-context and correlation headers out of
 * the message and hands them to the transaction monitor. The constructor takes the monitor and the
 * trace-context configuration from the injected constructor arguments.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.broker.webmethods;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CorrelationHeaders;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContextConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.config.APOJOEntryPointInterceptor;
import com.fenvetra.ee.agent.util.transactionmonitor.InterceptorStateUtils;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class BrokerEntry extends APOJOEntryPointInterceptor {

    private static final String NAME = "com.fenvetra.BrokerEntry";
    private static final String DESC = "entry.BrokerEntry";
    private static final int ID = FastInterceptorClassRegistry.Id.WebMethodsBrokerEntry.ordinal();
    private final ITransactionMonitor txMonitor;
    private final TraceContextConfiguration traceContextConfiguration;

    @Inject
    public BrokerEntry(ATEPConstructorArgs args) {
        super(args);
        this.txMonitor = args.getTransactionMonitor();
        this.traceContextConfiguration = args.getTraceContextConfiguration();
    }

    @Override
    public Object onMethodBeginTracked(Object invokedObject,
                                       String className,
                                       String methodName,
                                       Object[] paramValues,
                                       int transformationId) {

        // first argument is the message handed to the trigger
        Object iMessage = paramValues[0];

        // Trace context is read only when propagation is enabled. The tracestate header is fetched
        // only if a traceparent header was found.
        if (traceContextConfiguration.isPropagationEnabled()) {
            String traceparentHeader = DispatcherMessageUtils.getTraceparentHeader(logger, iMessage);
            if(traceparentHeader != null) {
                String tracestateHeader = DispatcherMessageUtils.getTracestateHeader(logger, iMessage);
                txMonitor.setUpTraceContext(traceparentHeader, tracestateHeader);
            }
        }

        // Correlation headers are read whether or not trace propagation is enabled.
        CorrelationHeaders correlationHeaders = DispatcherMessageUtils.getCorrelationHeaders(logger, iMessage);
        boolean ownsCrc = false;

        // Correlation is set up only when the singularity header is present. Otherwise ownsCrc
        // stays false.
        if (correlationHeaders.getSingularityHeader() != null) {
            ownsCrc = txMonitor.setUpCorrelation(correlationHeaders);
        }

        // The superclass begin runs after the trace context and correlation are set up. Its state
        // and ownsCrc are combined by InterceptorStateUtils.mergeStatus, and the combined value is
        // what this method returns.
        return InterceptorStateUtils.mergeStatus(super.onMethodBeginTracked(invokedObject, className, methodName, paramValues, transformationId), ownsCrc);
    }

    public int getInterceptorId() {
        return ID;
    }

    public String getName() {
        return NAME;
    }

    public String getDescription() {
        return DESC;
    }

    public String getLoggerName() {
        return "com.fenvetra.tm.webmethods.BrokerEntry";
    }
}

package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation;

import com.fenvetra.ee.agent.appagent.services.bciengine.AFastTrackedMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CorrelationHeaders;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

/**
 * Correlation of requests received by a Mule transport: the first argument carries the headers.
 * Only the begin hook acts: the correlation (and W3C trace context) headers are read and set up for the
 * thread, and the request context cleans itself up; the entry point itself is started by the servlet or
 * Mule entry interceptors that run later on the same thread.
 */
public abstract class AMuleHttpServerCorrelationInterceptor extends AFastTrackedMethodInterceptor {

    private final IADLogger logger;

    protected AMuleHttpServerCorrelationInterceptor(IADLogger logger) {
        this.logger = logger;
    }

    /**
     * The value of the header of that name that the carrier holds, or null.
     */
    protected abstract String getHeader(Object carrier, String name);

    /**
     * Must stay true: the headers are read from the first argument.
     */
    @Override
    public boolean shouldPassParamsToOnMethodBegin() {
        return true;
    }

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {
        // Without a first argument there is no carrier to read headers from.
        if (paramValues == null || paramValues.length == 0 || paramValues[0] == null) {
            return null;
        }
        try {
            TransactionMonitor txMonitor = TransactionMonitoringService.getTransactionMonitor();
            if (txMonitor == null) {
                return null;
            }
            Object carrier = paramValues[0];
            String traceparent = getHeader(carrier, "traceparent");
            // tracestate is read only when traceparent is present; a tracestate on its own is
            // ignored.
            if (traceparent != null) {
                txMonitor.setUpTraceContext(traceparent, getHeader(carrier, "tracestate"));
            }
            String header = getHeader(carrier, "singularityheader");
            if (header != null) {
                // The guard avoids building the message string when debug logging is off.
                if (logger.isDebugEnabled()) {
                    logger.debug("Setting up correlation with " + header);
                }
                // The self-cleaning setup means the end hook has nothing to release, which is why
                // it is empty.
                txMonitor.setUpCorrelationSelfCleanup(CorrelationHeaders.create(header));
            }
        } catch (RuntimeException e) {
            // A RuntimeException while reading headers or setting up is logged and swallowed, so
            // the Mule request goes on untraced.
            logger.debug("Error reading the correlation header of the incoming Mule HTTP request", e);
        }
        // Always null; the end hook keeps no state.
        return null;
    }

    @Override
    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName, Object[] paramValues,
                                   Throwable thrownException, Object returnValue, int transformationId) {
    }
}

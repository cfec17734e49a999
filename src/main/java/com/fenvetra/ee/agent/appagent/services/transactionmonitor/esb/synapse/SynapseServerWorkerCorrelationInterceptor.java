/*
 * Reads incoming correlation data for a Synapse request worker. On method entry it takes the
 * worker's request field, reads the W3C trace context headers and the correlation headers through
 * reflective getter chains, and hands them to the transaction monitor. Whether correlation was set
 * up is carried as the non-null state returned from onMethodBeginTracked, and onMethodEndTracked
 * removes the request context only in that case, so the two calls must run as a pair for the same
 * request.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.synapse;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AFastTrackedMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CorrelationHeaders;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IBasicRequestReflector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContextConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionMonitor;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class SynapseServerWorkerCorrelationInterceptor extends AFastTrackedMethodInterceptor implements IBasicRequestReflector {

    private static final int ID = FastInterceptorClassRegistry.Id.SynapseServerWorkerCorrelationInterceptor.ordinal();
    private static final String NAME = "com.fenvetra.SynapseServerWorkerCorrelationInterceptor";
    private static final String DESC = "entry.custom.SynapseServerWorkerCorrelationInterceptor";
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.synapse.SynapseServerWorkerCorrelationInterceptor");
    /**
     * Getter chain walked by ReflectionUtility from the start object: field request, its first
     * header with the given name, then that header's value.
     */
    private static final String GETTER_CHAIN_FORMAT="request.getFirstHeader(%s).getValue()";
    /**
     * The trace context chains are formatted once here rather than on every call, e.g. the first
     * becomes request.getFirstHeader(traceparent).getValue().
     */
    private final static String TRACEPARENT_HEADER_GETTER_CHAIN = String.format(GETTER_CHAIN_FORMAT, "traceparent");
    private final static String TRACESTATE_HEADER_GETTER_CHAIN = String.format(GETTER_CHAIN_FORMAT, "tracestate");

    private final ITransactionMonitor txMonitor = TransactionMonitoringService.getTransactionMonitor();
    private final TraceContextConfiguration traceContextConfiguration;

    @Inject
    public SynapseServerWorkerCorrelationInterceptor(TraceContextConfiguration traceContextConfiguration) {
        this.traceContextConfiguration = traceContextConfiguration;
    }

    /**
     * Gets the field "request" on the given object, then the value of its first header with the given name.
     */
    public String getHeader(Object request, String header) {
        // Builds the chain on each call, e.g. header x-id gives
        // request.getFirstHeader(x-id).getValue(); any result that is not a String, including
        // null, becomes null below.
        String getterChain = String.format(GETTER_CHAIN_FORMAT, header);
        Object o = ReflectionUtility.invokeSimpleGetterRecursiveWithString(request, getterChain);

        return (o instanceof String) ? (String)o : null;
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

    public boolean shouldCallOnMethodEnd() {
        return true;
    }

    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int uniqueId) {
        // Stays false unless setUpCorrelation reports that this call took ownership; it decides
        // which state is returned at the end of the method.
        boolean ownsCrc = false;

        if (invokedObject != null) {
            try {
                Object request = ReflectionUtility.getField(invokedObject, "request");
                if (request != null) {
                    // For passthru requests, the headers are read starting from the request object itself.
                    if (ReflectionUtility.getClassName(request).contains("passthru")) {
                        invokedObject = request;
                    }

                    // Pick up the trace context headers when propagation is enabled.
                    if (traceContextConfiguration.isPropagationEnabled()) {
                        // Each result is kept as an Object, because only a String traceparent
                        // leads to trace context set-up.
                        final Object traceparent = ReflectionUtility.invokeSimpleGetterRecursiveWithString(invokedObject, TRACEPARENT_HEADER_GETTER_CHAIN);
                        logger.debugParams("Retrieved traceparent header {}", traceparent);
                        final Object tracestate = ReflectionUtility.invokeSimpleGetterRecursiveWithString(invokedObject, TRACESTATE_HEADER_GETTER_CHAIN);
                        logger.debugParams("Retrieved tracestate header {}", tracestate);

                        // Trace context is set up when traceparent is present as a string; a
                        // missing tracestate is passed on as null.
                        if (traceparent instanceof String) {
                            this.txMonitor.setUpTraceContext((String) traceparent, tracestate instanceof String ? (String) tracestate : null);
                        }
                    }


                    // Correlation headers are read from the same object the trace chains used, the
                    // worker or its passthru request.
                    final CorrelationHeaders headers = getHttpCorrelation(invokedObject);
                    logger.debugParams("Retrieved correlation headers {}", headers);

                    // Correlation is set up only when the singularity header is present and the
                    // monitor enables SOAP header correlation; otherwise ownsCrc stays false.
                    if (headers.getSingularityHeader() != null && this.txMonitor.isEnableSoapHeaderCorrelation()) {
                        ownsCrc = this.txMonitor.setUpCorrelation(headers);
                    }
                }
            } catch (final ReflectionException e) {
                // A reflection failure is only logged at debug level; ownsCrc stays false, so null
                // is returned and nothing is removed at method end.
                if (logger.isDebugEnabled()) {
                    logger.debug("Could not retrieve header", e);
                }
            }
        }

        if (ownsCrc) {
            return (byte)1; // have to return something that is not null to be passed as state to onMethodEnd()
        }
        return null;
    }

    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, int uniqueId) {
        // A non-null state means the matching begin call set up correlation, so the request
        // context is removed; with null state it is left alone.
        if (state != null) {
            this.txMonitor.removeRequestContext();
        }
    }
}

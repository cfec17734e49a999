package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.entry;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AFastTrackedMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CorrelationHeaders;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Correlation of requests routed by Mule 3.4+ transports
 * (<code>AbstractTransportMessageProcessTemplate.routeEvent(MuleEvent)</code>); the HTTP headers are inbound properties
 * of the event's message, read with <code>getMessage().getInboundProperty(name)</code>.
 * Only the begin hook acts: the correlation (and W3C trace context) headers are read and set up for the
 * thread, and the request context cleans itself up; the entry point itself is started by the servlet or
 * Mule entry interceptors that run later on the same thread.
 */
@Singleton
public class Mule34HttpServerCorrelationInterceptor extends AFastTrackedMethodInterceptor {

    private static final int ID = FastInterceptorClassRegistry.Id.Mule34HttpServerCorrelationInterceptor.ordinal();
    private static final String NAME = "com.fenvetra.Mule34HttpServerCorrelationInterceptor";
    private static final String DESC = "entry.mule34.http.correlation";
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.Mule34HttpServerCorrelationInterceptor");

    @Inject
    public Mule34HttpServerCorrelationInterceptor() {
    }

    @Override
    public boolean shouldPassParamsToOnMethodBegin() {
        return true;
    }

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {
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
            if (traceparent != null) {
                txMonitor.setUpTraceContext(traceparent, getHeader(carrier, "tracestate"));
            }
            String header = getHeader(carrier, "singularityheader");
            if (header != null) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Setting up correlation with " + header);
                }
                txMonitor.setUpCorrelationSelfCleanup(CorrelationHeaders.create(header));
            }
        } catch (RuntimeException e) {
            logger.debug("Error reading the correlation header of the incoming Mule HTTP request", e);
        }
        return null;
    }

    /**
     * The inbound property of that name of the event message, or null.
     */
    static String getHeader(Object muleEvent, String name) {
        Object value = ReflectionUtility.getSimpleGetterChainWithoutExceptionAndLogsRecursive(muleEvent, "getMessage().getInboundProperty(" + name + ")");
        return value instanceof String ? (String) value : null;
    }

    @Override
    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName, Object[] paramValues,
                                   Throwable thrownException, Object returnValue, int transformationId) {
    }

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
}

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
 * Correlation of HTTP requests received by the Mule 3 HTTP transport
 * (<code>HttpMessageReceiver$HttpWorker.processRequest(HttpRequest)</code>); the Mule <code>HttpRequest</code> is the
 * first argument and its headers are read with <code>getFirstHeader(name).getValue()</code>.
 * Only the begin hook acts: the correlation (and W3C trace context) headers are read and set up for the
 * thread, and the request context cleans itself up; the entry point itself is started by the servlet or
 * Mule entry interceptors that run later on the same thread.
 */
@Singleton
public class MuleHTTPServerCorrelationInterceptor extends AFastTrackedMethodInterceptor {

    private static final int ID = FastInterceptorClassRegistry.Id.MuleHTTPServerCorrelationInterceptor.ordinal();
    private static final String NAME = "com.fenvetra.MuleHTTPServerCorrelationInterceptor";
    private static final String DESC = "entry.mule.http.correlation";
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.MuleHTTPServerCorrelationInterceptor");

    @Inject
    public MuleHTTPServerCorrelationInterceptor() {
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
     * The value of the first header of that name, or null.
     */
    static String getHeader(Object httpRequest, String name) {
        Object value = ReflectionUtility.getSimpleGetterChainWithoutExceptionAndLogsRecursive(httpRequest, "getFirstHeader(" + name + ").getValue()");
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

/*
 * Interceptor on the webMethods SOAP handler's process call that picks up incoming trace-context
 * and correlation headers. On entry it reads headers from the first argument by reflection, sets
 * up a trace context when propagation is enabled and a traceparent is present, and then tries to
 * resume a correlated transaction. It returns a non-null state only when correlation setup
 * succeeds, and on exit that state decides whether the request context is removed.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.wm;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AFastTrackedMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CorrelationHeader;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CorrelationHeaders;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContextConfiguration;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.agent.util.reflect.Types;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class WebMethodsServerCorrelationInterceptor extends AFastTrackedMethodInterceptor {
    private static final int ID = FastInterceptorClassRegistry.Id.WebMethodsServerCorrelationInterceptor.ordinal();
    private static IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.ws.WebMethodsCorrelationInterceptor");

    private static final String DESCRIPTION = "exit.webmethods.Correlation";

    /**
     * Reflective method names: the first is called on the protocol state, the second is the
     * fallback getter for a header object, and the third is called on that header object.
     */
    private static final String GET_REQUEST_FIELD_VALUE = "getRequestFieldValue";
    private static final String GET_REQUEST_HEADER = "getReqHdr";
    private static final String GET_FIELD_VALUE = "getFieldValue";

    private final TraceContextConfiguration traceContextConfiguration;

    @Inject
    public WebMethodsServerCorrelationInterceptor(TraceContextConfiguration traceContextConfiguration) {
        this.traceContextConfiguration = traceContextConfiguration;
    }

    @Override
    public int getInterceptorId() {
        return ID;
    }

    @Override
    public boolean shouldPassParamsToOnMethodBegin() {
        return true;
    }

    @Override
    public boolean shouldCallOnMethodEnd() {
        return true;
    }

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {
        // For the matched process(ProtocolState) this is the protocol state; when it is null the
        // result is null, so the exit hook does nothing.
        Object protocolState = paramValues[0];
        if(protocolState == null) {
            logger.info("Input parameter: protocol state is null ");
            return null;
        }

        TransactionMonitor transactionMonitor = TransactionMonitoringService.getTransactionMonitor();
        if (traceContextConfiguration.isPropagationEnabled()) {
            // tracestate is fetched only when a traceparent was found. A missing tracestate still
            // reaches setUpTraceContext as the four-character string "null", because
            // String.valueOf maps a null Object to "null".
            Object traceparentHeader = getHeader(protocolState, invokedObject, className, methodName, paramValues, TraceContext.TRACEPARENT_HEADER_OBJECT_ARRAY);
            if (traceparentHeader != null) {
                Object tracestateHeader = getHeader(protocolState, invokedObject, className, methodName, paramValues, TraceContext.TRACESTATE_HEADER_OBJECT_ARRAY);
                transactionMonitor.setUpTraceContext(String.valueOf(traceparentHeader), String.valueOf(tracestateHeader));
            }
        }

        // The correlation header is read whether or not propagation is enabled and whatever the
        // trace-context step did.
        Object singularityHeader = getHeader(protocolState, invokedObject, className, methodName, paramValues, CorrelationHeader.getCorrelationHeaderObjectArray());
        logger.debugParams("Received correlation header {}", new Object[]{singularityHeader});
        // The boxed byte is only a marker, and the exit hook checks it only for null. A header
        // present with setUpCorrelation returning false yields null, so no request context is
        // removed.
        if (singularityHeader != null && transactionMonitor.setUpCorrelation(CorrelationHeaders.create(singularityHeader.toString()))) {
            return (byte) 1;
        }

        return null;
    }

    @Override
    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, int transformationId) {
        if (state == null) {
            // The BT was not resumed by the correlation header
            return;
        }

        // Runs whether or not the intercepted method threw, since thrownException is not checked.
        TransactionMonitoringService.getTransactionMonitor().removeRequestContext();
    }

    @Override
    public String getName() {
        return "com.fenvetra.WebMethodsCorrelationInterceptor";
    }

    @Override
    public String getDescription() {
        return DESCRIPTION;
    }

    @Override
    public int getPriority() {
        return 9901;
    }

    /**
     * First calls getRequestFieldValue(String) on the protocol state, with fieldValueParams as the
     * argument array. If that throws any Exception, it logs an error and falls back to getReqHdr()
     * followed by getFieldValue(String) on the returned object. A null result from the first call
     * is returned as is, with no fallback. Only ReflectionException is caught in the fallback, and
     * it is logged only when not cached, so null comes back when both routes fail.
     */
    private Object getHeader(Object protocolState, Object invokedObject, String className, String methodName, Object[] paramValues, Object[] fieldValueParams) {
        Object header = null;

        try{
            header = ReflectionUtility.invokeMethod(protocolState, GET_REQUEST_FIELD_VALUE, Types.STRING_CLASS_ARRAY, fieldValueParams);

        } catch (Exception e) {
            logger.error("Request header not found in class " + protocolState.getClass() + " for " +
                    MethodExecutionEnvironment.toString(invokedObject, className, methodName, paramValues) + " ..... Error : " + e);
            try{
                Object httpHeader = ReflectionUtility.invokeSimpleGetter(protocolState, GET_REQUEST_HEADER);
                if (httpHeader != null) {
                    header = ReflectionUtility.invokeMethod(httpHeader, GET_FIELD_VALUE, Types.STRING_CLASS_ARRAY, fieldValueParams);
                } else {
                    logger.debug("HTTP Header object is null ");
                }
            } catch (ReflectionException e1) {
                if(!e1.isCached()) {
                    logger.error("Error in getting header from HTTP Header class" + e1);
                }
            }
        }

        return header;
    }
}

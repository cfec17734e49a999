/*
 * Handles incoming Spring RMI calls on top of the Spring bean entry interceptor. At method begin
 * it reads correlation headers from the first call argument, the remote invocation, and parks them
 * in the thread's RMICorelationHolder before the base begin logic runs. isCorrelationHeaderFound
 * then answers from that holder alone. getHeader reads a single attribute from the invocation by
 * reflection. The first argument also feeds the OpenTelemetry propagator and an "rmi.methodName"
 * span attribute.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi.spring;

import com.appdynamics.opentelemetry.api.OtelPropagator;
import com.appdynamics.opentelemetry.api.OtelSpanAttribute;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.kernel.config.opentelemetry.propagator.SpringRMIRequestPropagator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CorrelationHeaders;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IBasicRequestReflector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IMatchPointPayload;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi.RMICorelationHolder;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spring.beans.SpringBeanInterceptor;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

import java.util.ArrayList;
import java.util.List;

/**
 * Incoming Spring RMI call interceptor.
 */
public class SpringRMIEntryPointInterceptor extends SpringBeanInterceptor implements IBasicRequestReflector {
    private static final int ID = FastInterceptorClassRegistry.Id.SpringRMIEntryPointInterceptor.ordinal();
    /**
     * Parameter types for the reflective getAttribute(String) lookup.
     */
    private static final Class[] A_STRING = new Class[]{String.class};
    private static final String NAME = "com.fenvetra.SpringRMIEntryPointInterceptor";
    private static final String DESC = "entry.spring.rmi.Identifier";

    public SpringRMIEntryPointInterceptor() {
    }

    @Override
    public int getInterceptorId() {
        return ID;
    }

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String invokedObjectClassName, String invokedMethodName, Object[] methodArgs, int cachedTxStrategy) {
        // Headers are stored before delegating so the holder already has them while
        // super.onMethodBeginTracked runs and may call isCorrelationHeaderFound.
        CorrelationHeaders headers = this.extractTxnCorrelationHeader(methodArgs);
        // When no headers are found the holder is not touched.
        if(headers != null)
            RMICorelationHolder.getRMICorelationHolder().setHeaders(headers);
        return super.onMethodBeginTracked(invokedObject, invokedObjectClassName, invokedMethodName, methodArgs, cachedTxStrategy);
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
    protected boolean isCorrelationHeaderFound(Object invokedObject, String invokedObjectClassName, String invokedMethodName, Object[] methodArgs) {
        // Ignores its arguments; it answers true whenever the holder holds non-null headers.
        return RMICorelationHolder.getRMICorelationHolder().getHeaders() != null;
    }

    @Override
    protected void addDisplayNameForSnapshot(IBTContext btContext, String invokedObjectClassName, IMatchPointPayload payload) {
    }

    @Override
    public String getHeader(Object invocation, String headerName) {
        try {
            // Invokes getAttribute(headerName) on the invocation; a null result simply means the
            // header is absent.
            String transactionHeader = (String) ReflectionUtility.invokeMethod(invocation, "getAttribute", A_STRING, new Object[]{headerName});
            if (logger.isDebugEnabled()) {
                if (transactionHeader == null) {
                    logger.debug("No correlation header found on incoming Spring RMI call");
                } else {
                    logger.debug("Correlation header read [" + transactionHeader + "] on incoming Spring RMI call");
                }
            }

            return transactionHeader;
        } catch (ReflectionException e) {
            if (!e.isCached()) {
                logger.warn("Error reading correlation header on incoming Spring RMI call", e);
            }

            // A reflection failure is treated the same as a missing header.
            return null;
        }
    }

    /**
     * Only the first argument is examined; a null or empty array or a null first element yields
     * null.
     */
    private CorrelationHeaders extractTxnCorrelationHeader(Object[] params) {
        if (logger.isTraceEnabled()) {
            logger.trace("Looking for correlation header on Spring RMI call");
        }

        CorrelationHeaders transactionHeaders = null;
        if (params != null && params.length > 0) {
            Object invocation = params[0];
            if (invocation != null) {
                transactionHeaders = this.getNonHttpCorrelation(invocation);
            }
        }

        return transactionHeaders;
    }

    @Override
    public boolean isOpenTelemetrySupportedForFramework() {
        return true;
    }

    @Override
    protected OtelPropagator provideOtelPropagator(Object invokedObject, Object[] paramValues, IBTContext btContext) {
        // Assumes paramValues has at least one element; the invocation in slot 0 carries the
        // propagated headers.
        return new SpringRMIRequestPropagator(paramValues[0]);
    }

    @Override
    protected List<OtelSpanAttribute> provideSpanAttributes(Object invokedObject, String methodName, Object[] paramValues, IBTContext btContext) {
        List<OtelSpanAttribute> attributes = new ArrayList<>();
        try {
            Object invocation = paramValues[0];
            // Failure here is logged unless cached, and the list comes back empty rather than the
            // call failing.
            String rmiMethodName = (String) ReflectionUtility.invokeMethod(invocation, "getMethodName");
            attributes.add(otelSdk.createOtelSpanAttribute("rmi.methodName", rmiMethodName));
        } catch (ReflectionException e) {
            if (!e.isCached()) {
                logger.error("Error while retrieving RMI Method name", e);
            }
        }
        return attributes;
    }
    
    @Override
    public String getLoggerName() {
    	// The logger name is the same string as the interceptor name.
    	return NAME;
    }
}

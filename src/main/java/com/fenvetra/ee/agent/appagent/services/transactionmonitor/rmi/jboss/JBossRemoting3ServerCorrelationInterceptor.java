/*
 * Reads correlation headers on the server side of JBoss Remoting 3 calls and stores them for the
 * current request. Unlike the JRMP variant, it hands the whole argument array to
 * getNonHttpCorrelation. getHeader then looks for the header map at index 4, or at index 5 when
 * there are at least six arguments. Headers are placed in RMICorelationHolder only when a
 * singularity header was found, and the end hook throws.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi.jboss;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AFastTrackedMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CorrelationHeaders;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IBasicRequestReflector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi.RMICorelationHolder;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import java.util.Map;

public class JBossRemoting3ServerCorrelationInterceptor extends AFastTrackedMethodInterceptor implements IBasicRequestReflector {

    /**
     * The value is the ordinal of this class's entry in FastInterceptorClassRegistry.Id, so it
     * depends on that enum's order.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.JBossRemoting3ServerCorrelationInterceptor.ordinal();

    /**
     * Declared with package access rather than private.
     */
    static IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.rmi.JBossRemoting3ServerCorrelationInterceptor");


    private static final String NAME = "com.fenvetra.JBossRemoting3ServerCorrelationInterceptor";
    private static final String DESCRIPTION = "entry.jboss.remoting3.server.Correlation";


    public int getInterceptorId() {
        return ID;
    }


    public boolean shouldPassParamsToOnMethodBegin() {
        // Must be true, because the argument array is what getHeader searches.
        return true;
    }


    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues,
                                       int transformationId) {
        // The whole argument array is passed as the request object, and getHeader casts it back to
        // Object[].
        CorrelationHeaders headers = getNonHttpCorrelation(paramValues);
        // When no singularity header is present, the holder is left untouched instead of being
        // overwritten.
        if (headers.getSingularityHeader() != null) {
            // Set the corelation header in the RMI corelation holder
            RMICorelationHolder.getRMICorelationHolder().setHeaders(headers);
            if (logger.isDebugEnabled()) {
                logger.debug("JBoss remoting3 RMI server corelation header set to :" + headers);
            }
        }
        return null;
    }

    public String getHeader(Object params, String headerName) {
        try {
            Object[] paramValues = (Object[])params;
            Map payload = null;
            // Index 4 is checked first. With fewer than five arguments this throws
            // ArrayIndexOutOfBoundsException, which the catch turns into null.
            if (paramValues[4] instanceof Map) {
                payload = (Map) paramValues[4];
            } else {
                // For example, six arguments with a String at index 4 and a Map at index 5 use the
                // map at index 5.
                if (paramValues.length >= 6) {
                    if (paramValues[5] instanceof Map) {
                        payload = (Map) paramValues[5];
                    }
                }
            }
            if (payload == null) {
                if (logger.isTraceEnabled()) {
                    logger.trace("No corelation header found in JBoss remote server, request payload map is null");
                }
                return null;
            }
            // Values are read directly as String, with no unwrapping. A non-String value throws
            // ClassCastException, which the catch handles.
            String header = (String) payload.get(headerName);
            if (header == null) {
                return  null;
            }
            return  header;
        }
        catch (Exception e) {
            // Any failure is logged as a warning and gives null, the same result as an absent
            // header.
            logger.warn("Error in adding header to jboss remoting3 request: ", e);
            return null;

        }
    }


    public String getName() {
        return NAME;
    }


    public String getDescription() {
        return DESCRIPTION;
    }


    public void onMethodEndTracked(Object state, Object invokedObject, String className,
                                   String methodName, Object[] paramValues, Throwable thrownException, Object returnValue,
                                   int transformationId) {
        // Reaching the end hook is treated as an error and raises IllegalStateException.
        throw new IllegalStateException("Should not be invoked ");
    }
}

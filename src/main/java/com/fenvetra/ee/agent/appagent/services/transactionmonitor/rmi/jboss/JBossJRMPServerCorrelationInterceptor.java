/*
 * Picks up correlation headers on the server side of JBoss JRMP calls and stores them for the
 * current request. onMethodBeginTracked takes the first argument as the invocation, passes it to
 * getNonHttpCorrelation from IBasicRequestReflector, and puts the result in the shared
 * RMICorelationHolder. getHeader is the per-name lookup this class supplies for that interface.
 * The header is read from the invocation's payload map and unwrapped through a reflective get
 * call. Only the begin hook does any work, and the end hook throws.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi.jboss;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AFastTrackedMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CorrelationHeaders;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IBasicRequestReflector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi.RMICorelationHolder;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

import java.util.Map;

public class JBossJRMPServerCorrelationInterceptor extends AFastTrackedMethodInterceptor implements IBasicRequestReflector {

    /**
     * Fixed at class load as the ordinal of this class's entry in FastInterceptorClassRegistry.Id,
     * so reordering that enum changes the value.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.JBossJRMPServerCorrelationInterceptor.ordinal();

    private static IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.rmi.JBossJRMPServerCorrelationInterceptor");


    private static final String NAME = "com.fenvetra.JBossJRMPServerCorrelationInterceptor";
    private static final String DESCRIPTION = "entry.jboss.jrmp.server.Correlation";


    public int getInterceptorId() {
        return ID;
    }


    public boolean shouldPassParamsToOnMethodBegin() {
        // Must be true, because onMethodBeginTracked reads the invocation from paramValues[0].
        return true;
    }


    public String getHeader(Object invocation, String headerName) {
        try {
            // A null payload map and a missing entry are both treated as "no header" and return
            // null.
            Map payload = (Map) ReflectionUtility.invokeSimpleGetter(invocation, "getPayload");
            if (payload == null) {
                logger.debug("No corelation header found in JBoss JRMP server request, payload map is null");
                return null;
            }
            Object marshalledHeader = payload.get(headerName);
            if (marshalledHeader == null) {
                logger.debug("No corelation header found in JBoss JRMP server request, marshallHeader is null");
                return null;
            }
            // Map values are wrapper objects. The string comes from invoking their no-argument get
            // method, and a non-String result throws ClassCastException, which the catch below
            // handles.
            String header = (String) ReflectionUtility.invokeSimpleGetter(marshalledHeader, "get");
            if (header == null) {
                return null;
            }
            return header;
        }
        catch (Exception e) {
            // Any failure is logged as a warning and gives null, the same result as an absent
            // header.
            logger.warn("Error in reading header to jboss remoting request: ", e);
            return null;

        }
    }


    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues,
                                       int transformationId) {
        boolean isDebug = logger.isDebugEnabled();
        Object invocation = paramValues[0];

        // Get the corelation headers and set them in the RMI corelation holder
        CorrelationHeaders headers = getNonHttpCorrelation(invocation);
        // The headers are stored whatever getNonHttpCorrelation returned, with no check for a
        // particular header being present.
        RMICorelationHolder.getRMICorelationHolder().setHeaders(headers);

        if (isDebug) {
            logger.debug("JBoss JRMP RMI server corelation header set to :" + headers);
        }

        // No state is returned, because nothing needs to be carried to a method-end step.
        return null;
    }


    /**
     * {@inheritDoc}
     */
    public void onMethodEndTracked(Object state, Object invokedObject, String className,
                                   String methodName, Object[] paramValues, Throwable thrownException, Object returnValue,
                                   int transformationId) {
        // Reaching the end hook is treated as an error and raises IllegalStateException.
        throw new IllegalStateException("Should not be invoked ");
    }


    public String getName() {
        return NAME;
    }


    public String getDescription() {
        return DESCRIPTION;
    }


}

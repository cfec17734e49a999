/*
 * Handles the server side of JBoss Remoting 5 correlation when the intercepted method begins. It
 * calls getContextData on the first argument and removes the correlation header and the
 * OpenTelemetry header map from the returned map. Both are stored in the holder returned by
 * RMICorelationHolder.getRMICorelationHolder(). It keeps no state between begin and end.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi.jboss;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AFastTrackedMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CorrelationHeaders;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi.RMICorelationHolder;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

import java.util.Map;

import javax.inject.Singleton;

@Singleton
public class JBossRemoting5ServerCorrelationInterceptor extends AFastTrackedMethodInterceptor  {

    /**
     * The interceptor id is this class's ordinal in the fast interceptor registry.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.JBossRemoting5ServerCorrelationInterceptor.ordinal();
    private static IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.rmi.JBossRemoting5ServerCorrelationInterceptor");
    private static final String NAME = "com.fenvetra.JBossRemoting5ServerCorrelationInterceptor";
    private static final String DESCRIPTION = "entry.jboss.remoting5.server.Correlation";
    private static final String GETCONTEXT_DATA = "getContextData";



    public int getInterceptorId() {
        return ID;
    }

    /**
     * Returning true makes the arguments available in onMethodBeginTracked, which reads the first
     * of them.
     */
    public boolean shouldPassParamsToOnMethodBegin() {
        return true;
    }

    public Object onMethodBeginTracked(Object invokedObject,
                                       java.lang.String className, java.lang.String methodName, Object[] paramValues, int transformationId) {

        try {
            if(paramValues != null && paramValues.length > 0 && paramValues[0] != null){
                // A plain getContextData getter is used here, called directly on the request,
                // unlike the path expression used on the client side.
                Map payload =  (Map) ReflectionUtility.invokeSimpleGetter(paramValues[0],GETCONTEXT_DATA);
                if(payload != null){
                    // remove takes the correlation entry out of the context-data map as it is
                    // read. The value may be null when the caller sent no header.
                    String header = (String) payload.remove("singularityheader");
                    RMICorelationHolder.getRMICorelationHolder().setHeaders(CorrelationHeaders.create(header));
                    // The OpenTelemetry headers are stored even when null, which replaces any
                    // earlier value in the holder.
                    Map otelHeaders = (Map) payload.remove("appdynamics.rmi.otel.header");
                    RMICorelationHolder.getRMICorelationHolder().setOtelHeaders(otelHeaders);
                    if (logger.isDebugEnabled()) {
                        logger.debug("JBoss remoting5 RMI server OT propagation header map found is " +  (otelHeaders == null ? "<null>" : "<not null>") );
                    }
                }
            }
        } catch (Exception e) {
            // Any failure is logged as a warning and the call proceeds without correlation data.
            logger.warn("Error in adding header to jboss remoting5 request, env : " + MethodExecutionEnvironment.toString(invokedObject, className, methodName, paramValues), e);
        }
        // null is returned because the end callback needs no state.
        return null;
    }

    @Override
    public String getName() {
        return NAME;
    }

    public String getDescription() {
        return DESCRIPTION;
    }

    public void onMethodEndTracked(Object state, Object invokedObject,
                                   String className, String methodName, Object[] paramValues, Throwable thrownException,
                                   Object returnValue, int transformationId) {
        // The end callback only logs an error; the server side does its work at method begin.
        logger.error("This method should not be invoked");
    }


}

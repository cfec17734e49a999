/*
 * Runs at the start of a WAS request handler whose first argument is the server request. It reads
 * the service context whose id is shared with WASRMIRemotingExitPointInterceptor, so both sides
 * use the same slot. Every access goes through reflection, so a missing method or field is caught
 * and logged as a warning instead of failing the intercepted call. The begin hook keeps no state
 * and returns null, and the end hook throws if it is called.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi.was;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AFastTrackedMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CorrelationHeaders;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi.RMICorelationHolder;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.util.string.StringOperations;

/**
 * Reads the correlation header of an incoming WAS RMI-IIOP request from its service context and
 * stores it in the {@link RMICorelationHolder}, so that the transaction on this server can be correlated.
 */
public class WASIIOPServerCorrelationInterceptor extends AFastTrackedMethodInterceptor {

    private static final int ID = FastInterceptorClassRegistry.Id.WASIIOPServerCorrelationInterceptor.ordinal();
    private static IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.rmi.WASIIOPServerCorrelationInterceptor");
    /**
     * This is evaluated once per instance at construction, so later changes to the debug level are
     * not seen here.
     */
    private boolean isDebug =  logger.isDebugEnabled();

    private static final String NAME = "com.fenvetra.WASIIOPServerCorrelationInterceptor";
    private static final String DESCRIPTION = "exit.was.rmi.iiop.ServerCorrelation";
    private static final Class[] intClass = {int.class};

    @Override
    public int getInterceptorId() {
        return ID;
    }

    @Override
    public boolean shouldPassParamsToOnMethodBegin() {
        return true;
    }

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {
        // retrieve transaction correlation header from POJO object; Assuming correct class is used here.
        Object serverRequest =  paramValues[0];
        try {
           Object reqInfo = ReflectionUtility.invokeSimpleGetter(serverRequest, "getServerRequestInfo");
           // the correlation header travels in the service context with the IIOP context id
           Object serviceContext = ReflectionUtility.invokeMethod(reqInfo, "getRequestServiceContext",  intClass, new Object[]{WASRMIRemotingExitPointInterceptor.IIOP_SERVICE_CONTEXT_ID});
           if (serviceContext != null) {
             // The bytes are decoded with the platform default charset, the same one the client
             // side uses in getBytes when writing them. Empty content is skipped, so no empty
             // header is stored.
             String content = new String((byte[]) ((byte[])ReflectionUtility.getField(serviceContext, "context_data")));
             if (StringOperations.isNotEmpty(content)) {
                   if (isDebug) {
                       logger.debug("Setting WAS RMI correlation header [" + content + "]");
                   }
                   RMICorelationHolder.getRMICorelationHolder().setHeaders(CorrelationHeaders.create(content));
            }
            } else {
                if (isDebug) {
                      logger.debug("RMI Correlation  header not found in request");
                  }
            }
        }  catch (Throwable e) {
            logger.warn("Error in reading header for WAS RMI request "
                   + MethodExecutionEnvironment.toString(invokedObject, className, methodName, paramValues),e);
        }
        return null;
    }

    @Override
    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName, Object[] paramValues,
                                   Throwable thrownException, Object returnValue, int transformationId) {
        // This interceptor supplies no end-of-method handling; if the end hook is invoked, it
        // fails loudly.
        throw new IllegalStateException("Should not be invoked ");
    }

    @Override
    public String getName() {
        return NAME;
    }

    public String getDescription() {
        return DESCRIPTION;
    }
}

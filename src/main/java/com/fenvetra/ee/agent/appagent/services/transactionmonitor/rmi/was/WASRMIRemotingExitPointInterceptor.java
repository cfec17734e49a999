/*
 * Client-side exit point for WAS RMI-IIOP calls whose first argument is the outgoing client
 * request. Through reflection it builds the backend name from the request's effective target and
 * operation, and it reads the remote host and port from the request's connection data. For
 * correlation, getHeaderCarrier returns the request, produceCorrelationHeader builds the header
 * value, and setHeaderOnCarrier wraps that value in an org.omg.IOP.ServiceContext and adds it to
 * the request. The ServiceContext constructor is looked up lazily from the request's class loader
 * and cached in static fields shared by all instances.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi.was;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFTEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.TransactionCorrelator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi.ARMIExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi.RMIServerInfo;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ClassLoaderUtil;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

public class WASRMIRemotingExitPointInterceptor extends ARMIExitPointInterceptor {
    private static IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.rmi.WASRMIRemotingExitPointInterceptor");

    private static final String NAME = "com.fenvetra.WASRMIRemotingExitPointInterceptor";
    private static final String DESCRIPTION = "exit.was.RMI.Remoting";
    private static final String PAYLOAD_CLASS_NAME = "org.omg.IOP.ServiceContext";
    /**
     * These fields are filled lazily by setServiceCtxConstructor and stay null until a lookup
     * succeeds. isServiceCtxConstructorTried records a failed lookup, which lets getHeaderCarrier
     * stop offering the request.
     */
    private static Constructor serviceCtxConstructor;
    private static Class serviceCtxClass;
    private static boolean isServiceCtxConstructorTried = false;
    final static int IIOP_SERVICE_CONTEXT_ID = 777;
    /**
     * Only headers whose name appears in this map are propagated. setHeaderOnCarrier silently
     * skips any other name.
     */
    final static Map<String, Integer> contextIdMap = new HashMap<String, Integer>();

    static {
        contextIdMap.put("singularityheader", IIOP_SERVICE_CONTEXT_ID);
    }
    
    public WASRMIRemotingExitPointInterceptor() {
        super();
    }

    public WASRMIRemotingExitPointInterceptor(AFTEPConstructorArgs constructorArgs) {
        super(constructorArgs);
    }

    protected String getInvokedBeanAndMethod(MethodExecutionEnvironment env) {
        try {
            // For example, effective target text Foo:bar with operation hello gives Foo.hello. A
            // null target gives just the operation.
            final Object clientRequest = env.getParamValues()[0];
            final Object effectiveTarget = ReflectionUtility.invokeSimpleGetter(clientRequest, "effective_target");
            final String operation = (String) ReflectionUtility.invokeSimpleGetter(clientRequest, "operation");
            logger.debugParams("Effective Target [{}], operation [{}]", new Object[]{effectiveTarget, operation});
            try {
                if (effectiveTarget == null) return operation;
                String s = effectiveTarget.toString();
                // If the target text has no ':', indexOf returns -1 and substring throws. The
                // inner catch then falls back to the bare operation.
                return s.substring(0, s.indexOf(':')) + '.' + operation;
            } catch (Exception ex) {
                logger.warn("Error constructing backend detail for WAS RMI Target, effective target [" + effectiveTarget + "], operation [" + operation + "]", ex);
                return operation;
            }
        } catch (Throwable t) {
            logger.warn("Error resolving server for WAS RMI Server Target " + env, t);
            return "Unresolved";
        }
    }

    /**
     * The connection data is reached in two steps: getConnectionData on the request, then
     * getConnectionData again on the result. A null host or port becomes an empty string, and any
     * failure returns null rather than partial server info.
     */
    protected RMIServerInfo resolveServer(MethodExecutionEnvironment env) {
        try {
            final Object clientRequest = env.getParamValues()[0];
            final Object connInfo = ReflectionUtility.invokeSimpleGetter(clientRequest, "getConnectionData");
            final Object connData = ReflectionUtility.invokeSimpleGetter(connInfo, "getConnectionData");
            final Object remoteHostObj = ReflectionUtility.invokeSimpleGetter(connData, "getRemoteHost");
            final Object remotePortObj = ReflectionUtility.invokeSimpleGetter(connData, "getRemotePort");

            String remoteHost = "";
            String remotePort = "";
            if (remoteHostObj != null) remoteHost = remoteHostObj.toString();
            if (remotePortObj != null) remotePort = remotePortObj.toString();
            return new RMIServerInfo(remoteHost, remotePort, "rmi-iiop");
        } catch (Throwable t) {

            logger.warn("Error resolving server for WAS RMI Server Target " + env, t);
            return null;

        }
    }

    @Override
    protected boolean isTransactionCorrelator() {
        return true;
    }

    @Override
    protected Object getHeaderCarrier(MethodExecutionEnvironment env) {
        Object clientRequest = env.getParamValues()[0];
        // This returns null only after a lookup has already failed. Before the first attempt the
        // request is still returned, so setHeaderOnCarrier gets a chance to try the lookup.
        if (serviceCtxConstructor == null && isServiceCtxConstructorTried) {
            logger.debug("ServiceContext class not available, correlation won't work");
            return null;
        }
        return clientRequest;
    }

    @Override
    protected String produceCorrelationHeader(ICurrentTransactionContext context) {
        // When there is no current transaction context, a disabling header is sent instead of
        // none.
        return context != null ?
                txMonitor.getTxCorrelator().getCorrelationHeader(context) :
                TransactionCorrelator.getDisablingCorrelationHeader();
    }

    @Override
    protected void setHeaderOnCarrier(Object clientRequest, String headerName, String headerValue) {
        try {
           // This runs on every call but only loads anything while the constructor is still null.
           setServiceCtxConstructor(clientRequest);
           // add the header to the client request as a service context
           Integer contextId = contextIdMap.get(headerName);
           if (serviceCtxConstructor != null && contextId != null) {
               // headerValue.getBytes uses the platform default charset. Following the CORBA
               // ClientRequestInfo API, the true argument lets the new context replace an existing
               // one with the same id.
               Object serviceContext =  serviceCtxConstructor.newInstance(contextId, headerValue.getBytes());
               ReflectionUtility.invokeMethod(clientRequest, "add_request_service_context", new Class[]{serviceCtxClass,boolean.class}, new Object[]{serviceContext , true});
               logger.debugParams("Added service context for WAS RMI call with header {}", new Object[]{headerValue});
           }
        } catch (Throwable t) {
            if (logger.isDebugEnabled()) {
                logger.debug("Error in propagating transaction header for WAS RMI call " + clientRequest, t);
            }
        }
    }

    private void setServiceCtxConstructor(Object clientRequest) throws ClassNotFoundException, NoSuchMethodException {
        if (serviceCtxConstructor == null) {
            // The class is resolved through the request's own class loader, so it is found in the
            // same loader context as the request.
            serviceCtxClass = ClassLoaderUtil.loadClass(clientRequest.getClass(), PAYLOAD_CLASS_NAME);
            if (serviceCtxClass == null) {
                isServiceCtxConstructorTried = true;
                logger.debug("ServiceContext class not available, propagation won't work");
                return;
            }
            // getConstructor throws NoSuchMethodException when no constructor matches. That
            // exception reaches the catch in setHeaderOnCarrier without setting the tried flag.
            Constructor constructor =  serviceCtxClass.getConstructor(new Class[] {int.class, byte[].class});
            if (constructor == null) {
                isServiceCtxConstructorTried = true;
                logger.debug("ServiceContext class does not have matching constructor");
                return;
            }
            serviceCtxConstructor = constructor;
        }

    }

    @Override
    public String getName() {
        return NAME;
    }

    public String getDescription() {
        return DESCRIPTION;
    }
}

package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFTEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.IFastBackendResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IRequestDataStore;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.grpc.exit.GrpcBackendResolver;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

/**
 * Exit point of a web service client call whose service, endpoint URL, operation and SOAP action
 * are read by getter chains from the call object (the invoked object unless a subclass says
 * otherwise). Each subclass gives its chains.
 */
public abstract class AReflectiveWebServiceClientInterceptor extends AWebServiceExitPointInterceptor {

    /** Names web service backends by service and endpoint URL. */
    private final GrpcBackendResolver backendResolver;
    private final String[] serviceChains;
    private final String[] urlChains;
    private final String[] operationChains;
    private final String[] actionChains;

    protected AReflectiveWebServiceClientInterceptor(AFTEPConstructorArgs args, GrpcBackendResolver backendResolver,
                                                     String[] serviceChains, String[] urlChains,
                                                     String[] operationChains, String[] actionChains) {
        super(args);
        this.backendResolver = backendResolver;
        this.serviceChains = serviceChains;
        this.urlChains = urlChains;
        this.operationChains = operationChains;
        this.actionChains = actionChains;
    }

    @Override
    protected IFastBackendResolver getBackendResolver(Object invokedObject, String className, String methodName, Object[] paramValues,
                                                      Throwable thrownException, Object returnValue, IRequestDataStore requestDataStore,
                                                      CurrentExitCall currentExitCall) {
        // The same resolver is returned whatever the call, exception or return value.
        return backendResolver;
    }

    @Override
    protected IWebServiceInvokeInfo createWebserviceInvokeInfo(Object invokedObject, String className, String methodName, Object[] paramValues) {
        // The call object is resolved once, here, and kept in the info for all later reads.
        return new InvokeInfo(invokedObject, className, methodName, paramValues, getCallObject(invokedObject, paramValues),
                serviceChains, urlChains, operationChains, actionChains);
    }

    /**
     * The object the getter chains start from: the invoked object.
     */
    protected Object getCallObject(Object invokedObject, Object[] paramValues) {
        // This is an override point. Subclasses whose getter chains start from an argument return
        // that argument, which may be null.
        return invokedObject;
    }

    /**
     * Reads each value through the first getter chain that gives one.
     */
    protected static class InvokeInfo extends AWebServiceInvokeInfo {
        private final Object root;
        private final String[] serviceChains;
        private final String[] urlChains;
        private final String[] operationChains;
        private final String[] actionChains;

        protected InvokeInfo(Object invokedObject, String className, String methodName, Object[] paramValues, Object root,
                             String[] serviceChains, String[] urlChains, String[] operationChains, String[] actionChains) {
            super(invokedObject, className, methodName, paramValues);
            this.root = root;
            this.serviceChains = serviceChains;
            this.urlChains = urlChains;
            this.operationChains = operationChains;
            this.actionChains = actionChains;
        }

        private String read(String[] chains, boolean qualifiedName) {
            // With no call object, every value is null.
            if (root == null) {
                return null;
            }
            // The chains are tried in order and the first non-null value wins; a chain that fails
            // gives null and the next one is tried.
            for (String chain : chains) {
                Object value = ReflectionUtility.getSimpleGetterChainWithoutExceptionAndLogsRecursive(root, chain);
                if (value != null) {
                    // Service and operation names are reduced to their local part; the URL and
                    // SOAP action are used as their toString.
                    return qualifiedName ? QNameUtil.getName(value) : value.toString();
                }
            }
            return null;
        }

        public String getWebServiceName() {
            return read(serviceChains, true);
        }

        public String getServiceURL() {
            return read(urlChains, false);
        }

        public String getOperationName() {
            return read(operationChains, true);
        }

        public String getActionName() {
            return read(actionChains, false);
        }
    }
}

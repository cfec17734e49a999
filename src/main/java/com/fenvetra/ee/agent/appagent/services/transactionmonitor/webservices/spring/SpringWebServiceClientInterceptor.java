package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.spring;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFTEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.IFastBackendResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IRequestDataStore;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.AWebServiceExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.AWebServiceInvokeInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.IWebServiceInvokeInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.QNameUtil;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.grpc.exit.GrpcBackendResolver;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Exit point of a Spring Web Services client call (WebServiceTemplate.marshalSendAndReceive(uri, request, callback)): the URI is the endpoint, the request object's class names the operation, the template's default URI stands in when none is passed.
 */
@Singleton
public class SpringWebServiceClientInterceptor extends AWebServiceExitPointInterceptor {

    private static final String NAME = "com.fenvetra.SpringWebServiceClientInterceptor";
    private static final String DESCRIPTION = "exit.webservice.SpringWebServiceClientInterceptor";
    private static final int ID = FastInterceptorClassRegistry.Id.SpringWebServiceClientInterceptor.ordinal();

    static final String[] SERVICE_CHAINS = new String[]{"getDefaultUri"};
    static final String[] URL_CHAINS = new String[]{"getDefaultUri"};
    static final String[] OPERATION_CHAINS = new String[]{"getClass.getSimpleName"};
    static final String[] ACTION_CHAINS = new String[]{"getDefaultUri"};

    /** Names web service backends by service and endpoint URL. */
    private final GrpcBackendResolver backendResolver;

    @Inject
    public SpringWebServiceClientInterceptor(AFTEPConstructorArgs args, GrpcBackendResolver backendResolver) {
        super(args);
        this.backendResolver = backendResolver;
    }

    @Override
    protected IFastBackendResolver getBackendResolver(Object invokedObject, String className, String methodName, Object[] paramValues,
                                                      Throwable thrownException, Object returnValue, IRequestDataStore requestDataStore,
                                                      CurrentExitCall currentExitCall) {
        return backendResolver;
    }

    @Override
    protected IWebServiceInvokeInfo createWebserviceInvokeInfo(Object invokedObject, String className, String methodName, Object[] paramValues) {
        return new InvokeInfo(invokedObject, className, methodName, paramValues);
    }

    /**
     * Reads each value through the first getter chain that gives one.
     */
    static class InvokeInfo extends AWebServiceInvokeInfo {
        private final Object root;

        InvokeInfo(Object invokedObject, String className, String methodName, Object[] paramValues) {
            super(invokedObject, className, methodName, paramValues);
            this.root = invokedObject;
        }

        private String read(String[] chains, boolean qualifiedName) {
            if (root == null) {
                return null;
            }
            for (String chain : chains) {
                Object value = ReflectionUtility.getSimpleGetterChainWithoutExceptionAndLogsRecursive(root, chain);
                if (value != null) {
                    return qualifiedName ? QNameUtil.getName(value) : value.toString();
                }
            }
            return null;
        }

        public String getWebServiceName() {
            return read(SERVICE_CHAINS, true);
        }

        /**
         * The URI argument, else the template's default URI.
         */
        public String getServiceURL() {
            if (paramValues != null && paramValues.length > 0 && paramValues[0] instanceof String) {
                return (String) paramValues[0];
            }
            return read(URL_CHAINS, false);
        }

        /**
         * The simple class name of the request object.
         */
        public String getOperationName() {
            if (paramValues != null && paramValues.length > 1 && paramValues[1] != null) {
                return paramValues[1].getClass().getSimpleName();
            }
            return null;
        }

        public String getActionName() {
            return read(ACTION_CHAINS, false);
        }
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
        return DESCRIPTION;
    }
}

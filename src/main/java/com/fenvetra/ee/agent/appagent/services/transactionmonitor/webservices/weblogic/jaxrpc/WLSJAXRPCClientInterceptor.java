package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.weblogic.jaxrpc;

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
 * Exit point of a WebLogic JAX-RPC client call (the stub's invoke): service, operation, endpoint address and SOAP action are read from the call.
 */
@Singleton
public class WLSJAXRPCClientInterceptor extends AWebServiceExitPointInterceptor {

    private static final String NAME = "com.fenvetra.WLSJAXRPCClientInterceptor";
    private static final String DESCRIPTION = "exit.webservice.WLSJAXRPCClientInterceptor";
    private static final int ID = FastInterceptorClassRegistry.Id.WLSJAXRPCClientInterceptor.ordinal();

    static final String[] SERVICE_CHAINS = new String[]{"getServiceName", "getPortName"};
    static final String[] URL_CHAINS = new String[]{"getTargetEndpointAddress"};
    static final String[] OPERATION_CHAINS = new String[]{"getOperationName"};
    static final String[] ACTION_CHAINS = new String[]{"getSOAPActionURI"};

    /** Names web service backends by service and endpoint URL. */
    private final GrpcBackendResolver backendResolver;

    @Inject
    public WLSJAXRPCClientInterceptor(AFTEPConstructorArgs args, GrpcBackendResolver backendResolver) {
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

        public String getServiceURL() {
            return read(URL_CHAINS, false);
        }

        public String getOperationName() {
            return read(OPERATION_CHAINS, true);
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

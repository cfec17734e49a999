package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.xfire;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFTEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.AReflectiveWebServiceClientInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.IWebServiceInvokeInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.grpc.exit.GrpcBackendResolver;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Exit point of an XFire client call (Client.invoke(OperationInfo, ...)): service and endpoint URL from the client, operation from the operation info.
 */
@Singleton
public class XFireClientInterceptor extends AReflectiveWebServiceClientInterceptor {

    private static final String NAME = "com.fenvetra.XFireClientInterceptor";
    private static final String DESCRIPTION = "exit.webservice.XFireClientInterceptor";
    private static final int ID = FastInterceptorClassRegistry.Id.XFireClientInterceptor.ordinal();

    /**
     * The client is the chain target. The service is its service's name, with getSimpleName as a
     * second chain.
     */
    static final String[] SERVICE_CHAINS = new String[]{"getService.getName", "getService.getSimpleName"};
    static final String[] URL_CHAINS = new String[]{"getUrl", "getEndpointUri"};
    static final String[] OPERATION_CHAINS = new String[]{"getName"};
    /**
     * The action is read with the same getter as the URL, so both carry the endpoint URL.
     */
    static final String[] ACTION_CHAINS = new String[]{"getUrl"};

    @Inject
    public XFireClientInterceptor(AFTEPConstructorArgs args, GrpcBackendResolver backendResolver) {
        super(args, backendResolver, SERVICE_CHAINS, URL_CHAINS, OPERATION_CHAINS, ACTION_CHAINS);
    }

    /**
     * The operation is read from the operation info, the first argument; the rest from the client.
     */
    @Override
    protected IWebServiceInvokeInfo createWebserviceInvokeInfo(Object invokedObject, String className, String methodName, Object[] paramValues) {
        // This is captured for the anonymous class. It is null when invoke has no arguments.
        final Object operationInfo = paramValues != null && paramValues.length > 0 ? paramValues[0] : null;
        return new InvokeInfo(invokedObject, className, methodName, paramValues, invokedObject,
                SERVICE_CHAINS, URL_CHAINS, OPERATION_CHAINS, ACTION_CHAINS) {
            @Override
            public String getOperationName() {
                // The operation chain runs on the OperationInfo argument, not on the client that
                // the other chains read.
                Object name = ReflectionUtility.getSimpleGetterChainWithoutExceptionAndLogsRecursive(operationInfo, OPERATION_CHAINS[0]);
                return name == null ? null : name.toString();
            }
        };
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

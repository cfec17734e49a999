package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.websphere.jaxrpc;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFTEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.AReflectiveWebServiceClientInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.grpc.exit.GrpcBackendResolver;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Exit point of a WebSphere 6.1 JAX-RPC client call (the call's invoke): service, operation, endpoint address and SOAP action are read from the call.
 */
@Singleton
public class WAS61JAXRPCClientInterceptor extends AReflectiveWebServiceClientInterceptor {

    private static final String NAME = "com.fenvetra.WAS61JAXRPCClientInterceptor";
    private static final String DESCRIPTION = "exit.webservice.WAS61JAXRPCClientInterceptor";
    /**
     * The ID is the registry enum's ordinal and moves if the Id constants are reordered.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.WAS61JAXRPCClientInterceptor.ordinal();

    /**
     * These chains are the same as the WebLogic JAX-RPC client's. There is no InvokeInfo override,
     * so every value comes from them.
     */
    static final String[] SERVICE_CHAINS = new String[]{"getServiceName", "getPortName"};
    static final String[] URL_CHAINS = new String[]{"getTargetEndpointAddress"};
    static final String[] OPERATION_CHAINS = new String[]{"getOperationName"};
    static final String[] ACTION_CHAINS = new String[]{"getSOAPActionURI"};

    @Inject
    public WAS61JAXRPCClientInterceptor(AFTEPConstructorArgs args, GrpcBackendResolver backendResolver) {
        super(args, backendResolver, SERVICE_CHAINS, URL_CHAINS, OPERATION_CHAINS, ACTION_CHAINS);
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

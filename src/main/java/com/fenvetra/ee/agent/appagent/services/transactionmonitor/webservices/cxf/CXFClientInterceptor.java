package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.cxf;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFTEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.AReflectiveWebServiceClientInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.grpc.exit.GrpcBackendResolver;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Exit point of a CXF client call (ClientImpl.invoke): the service and endpoint URL come from the client's endpoint, the operation from the endpoint's binding.
 */
@Singleton
public class CXFClientInterceptor extends AReflectiveWebServiceClientInterceptor {

    private static final String NAME = "com.fenvetra.CXFClientInterceptor";
    private static final String DESCRIPTION = "exit.webservice.CXFClientInterceptor";
    /**
     * The ID is the enum constant's ordinal, so reordering FastInterceptorClassRegistry.Id changes
     * it.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.CXFClientInterceptor.ordinal();

    /**
     * All four chains go through getEndpoint. URL, operation and action also pass through its
     * EndpointInfo.
     */
    static final String[] SERVICE_CHAINS = new String[]{"getEndpoint.getService.getName"};
    static final String[] URL_CHAINS = new String[]{"getEndpoint.getEndpointInfo.getAddress"};
    static final String[] OPERATION_CHAINS = new String[]{"getEndpoint.getEndpointInfo.getBinding.getName"};
    static final String[] ACTION_CHAINS = new String[]{"getEndpoint.getEndpointInfo.getName"};

    @Inject
    public CXFClientInterceptor(AFTEPConstructorArgs args, GrpcBackendResolver backendResolver) {
        // The arrays go in the order service, URL, operation, action, as the other client
        // interceptors pass them.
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

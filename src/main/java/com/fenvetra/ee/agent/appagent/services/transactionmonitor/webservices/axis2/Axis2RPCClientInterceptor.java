package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.axis2;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFTEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.AReflectiveWebServiceClientInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.grpc.exit.GrpcBackendResolver;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Exit point of an Axis2 client call (OperationClient.execute, on its MessageContext): service, operation, target address and SOAP action are read from the options and service context.
 */
@Singleton
public class Axis2RPCClientInterceptor extends AReflectiveWebServiceClientInterceptor {

    private static final String NAME = "com.fenvetra.Axis2RPCClientInterceptor";
    private static final String DESCRIPTION = "exit.webservice.Axis2RPCClientInterceptor";
    /**
     * The ID is the enum constant's ordinal, so reordering FastInterceptorClassRegistry.Id changes
     * it.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.Axis2RPCClientInterceptor.ordinal();

    /**
     * Service, URL and action are read through the service context and the options; the operation
     * is read straight from the invoked object.
     */
    static final String[] SERVICE_CHAINS = new String[]{"getServiceContext.getAxisService.getName"};
    static final String[] URL_CHAINS = new String[]{"getOptions.getTo.getAddress"};
    static final String[] OPERATION_CHAINS = new String[]{"getAxisOperation.getName"};
    static final String[] ACTION_CHAINS = new String[]{"getOptions.getAction"};

    @Inject
    public Axis2RPCClientInterceptor(AFTEPConstructorArgs args, GrpcBackendResolver backendResolver) {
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

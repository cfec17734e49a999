package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.axis;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFTEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.AReflectiveWebServiceClientInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.grpc.exit.GrpcBackendResolver;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Exit point of an Axis 1 client call (Call.invoke): service, operation, target endpoint and SOAP action are read from the Call.
 */
@Singleton
public class AxisClientInterceptor extends AReflectiveWebServiceClientInterceptor {

    private static final String NAME = "com.fenvetra.AxisClientInterceptor";
    private static final String DESCRIPTION = "exit.webservice.AxisClientInterceptor";
    /**
     * The ID is the enum constant's ordinal, so reordering FastInterceptorClassRegistry.Id changes
     * it.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.AxisClientInterceptor.ordinal();

    /**
     * There are two service chains, service name then port name; the order in which they are tried
     * is set by the base class.
     */
    static final String[] SERVICE_CHAINS = new String[]{"getService.getServiceName", "getPortName"};
    static final String[] URL_CHAINS = new String[]{"getTargetEndpointAddress"};
    static final String[] OPERATION_CHAINS = new String[]{"getOperationName"};
    static final String[] ACTION_CHAINS = new String[]{"getSOAPActionURI"};

    @Inject
    public AxisClientInterceptor(AFTEPConstructorArgs args, GrpcBackendResolver backendResolver) {
        // The arrays go in the order service, URL, operation, action. The generators for incoming
        // calls take a different order.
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

package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jaxwsri;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFTEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.AReflectiveWebServiceClientInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.grpc.exit.GrpcBackendResolver;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Exit point of a JAX-WS RI client call (Stub.process(packet, ...)): service and port from the stub, endpoint address and SOAP action from the request packet, the operation from its WSDL operation.
 */
@Singleton
public class JAXWSRIClientInterceptor extends AReflectiveWebServiceClientInterceptor {

    private static final String NAME = "com.fenvetra.JAXWSRIClientInterceptor";
    private static final String DESCRIPTION = "exit.webservice.JAXWSRIClientInterceptor";
    /**
     * The id is the ordinal of the enum constant, so reordering FastInterceptorClassRegistry.Id
     * changes it.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.JAXWSRIClientInterceptor.ordinal();

    /**
     * Getter chains for the base class. The second service chain reaches the service name through
     * owner.
     */
    static final String[] SERVICE_CHAINS = new String[]{"getServiceName", "owner.getServiceName"};
    static final String[] URL_CHAINS = new String[]{"endpointAddress"};
    static final String[] OPERATION_CHAINS = new String[]{"getWSDLOperation"};
    static final String[] ACTION_CHAINS = new String[]{"soapAction"};

    @Inject
    public JAXWSRIClientInterceptor(AFTEPConstructorArgs args, GrpcBackendResolver backendResolver) {
        super(args, backendResolver, SERVICE_CHAINS, URL_CHAINS, OPERATION_CHAINS, ACTION_CHAINS);
    }

    /**
     * The request packet, the first argument.
     */
    @Override
    protected Object getCallObject(Object invokedObject, Object[] paramValues) {
        // Null when the call has no arguments.
        return paramValues != null && paramValues.length > 0 ? paramValues[0] : null;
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

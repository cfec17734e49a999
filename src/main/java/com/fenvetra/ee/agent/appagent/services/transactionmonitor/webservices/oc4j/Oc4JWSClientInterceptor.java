package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.oc4j;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFTEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.AReflectiveWebServiceClientInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.grpc.exit.GrpcBackendResolver;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Exit point of an Oracle OC4J web service client call: service, operation, endpoint address and SOAP action are read from the call object.
 */
@Singleton
public class Oc4JWSClientInterceptor extends AReflectiveWebServiceClientInterceptor {

    private static final String NAME = "com.fenvetra.Oc4JWSClientInterceptor";
    private static final String DESCRIPTION = "exit.webservice.Oc4JWSClientInterceptor";
    /**
     * The id is the enum ordinal, so reordering FastInterceptorClassRegistry.Id changes it.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.Oc4JWSClientInterceptor.ordinal();

    /**
     * Getter chains read by the base class. The service name comes directly or through getService,
     * and the endpoint address from either of two getters.
     */
    static final String[] SERVICE_CHAINS = new String[]{"getServiceName", "getService.getServiceName"};
    static final String[] URL_CHAINS = new String[]{"getTargetEndpointAddress", "getEndpointAddress"};
    static final String[] OPERATION_CHAINS = new String[]{"getOperationName"};
    static final String[] ACTION_CHAINS = new String[]{"getSOAPActionURI"};

    @Inject
    public Oc4JWSClientInterceptor(AFTEPConstructorArgs args, GrpcBackendResolver backendResolver) {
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

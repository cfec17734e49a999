package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.axis2;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.AReflectiveSOAPPayloadGenerator;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Reads an incoming Axis2 call from its MessageContext, the first argument: service and operation from the AxisService and AxisOperation, port from the service endpoint, URL from the To address and the SOAP action.
 */
@Singleton
public class Axis2PayLoadGenerator extends AReflectiveSOAPPayloadGenerator {

    static final String[] SERVICE_CHAINS = new String[]{"getAxisService.getName"};
    static final String[] OPERATION_CHAINS = new String[]{"getAxisOperation.getName"};
    static final String[] PORT_CHAINS = new String[]{"getAxisService.getEndpointName"};
    static final String[] URL_CHAINS = new String[]{"getTo.getAddress"};
    static final String[] ACTION_CHAINS = new String[]{"getSoapAction"};

    @Inject
    public Axis2PayLoadGenerator() {
        // The order here is service, operation, port, URL, action, unlike the client interceptors'
        // service, URL, operation, action. The port chain has no client counterpart.
        super(SERVICE_CHAINS, OPERATION_CHAINS, PORT_CHAINS, URL_CHAINS, ACTION_CHAINS);
    }
}

package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jaxwsri;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.AReflectiveSOAPPayloadGenerator;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Reads an incoming JAX-WS RI call from its Packet, the first argument: service and port from the endpoint, operation from the WSDL operation, URL and SOAP action from the packet.
 */
@Singleton
public class JAXWSRIPayloadGenerator extends AReflectiveSOAPPayloadGenerator {

    /**
     * Getter chains for the base class. Service and port each have two chains, one through
     * getEndPoint and one through endpoint.
     */
    static final String[] SERVICE_CHAINS = new String[]{"getEndPoint.getServiceName", "endpoint.getServiceName"};
    static final String[] OPERATION_CHAINS = new String[]{"getWSDLOperation"};
    static final String[] PORT_CHAINS = new String[]{"getEndPoint.getPortName", "endpoint.getPortName"};
    static final String[] URL_CHAINS = new String[]{"endpointAddress", "getEndPointAddressString"};
    static final String[] ACTION_CHAINS = new String[]{"soapAction"};

    @Inject
    public JAXWSRIPayloadGenerator() {
        super(SERVICE_CHAINS, OPERATION_CHAINS, PORT_CHAINS, URL_CHAINS, ACTION_CHAINS);
    }
}

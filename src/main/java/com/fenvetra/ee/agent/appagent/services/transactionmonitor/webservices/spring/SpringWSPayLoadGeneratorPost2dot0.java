package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.spring;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.AReflectiveSOAPPayloadGenerator;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Reads an incoming Spring Web Services call (MessageDispatcher.dispatch(messageContext)) from the MessageContext, the first argument: the request payload's root element names the operation and the SOAP action is read from the request; the endpoint's class names the service.
 */
@Singleton
public class SpringWSPayLoadGeneratorPost2dot0 extends AReflectiveSOAPPayloadGenerator {

    /**
     * The service and the URL are both read from the namespace URI of the payload root, and the
     * port and the action both come from the SOAP action. For a payload root
     * {urn:orders}placeOrder, the service and URL are "urn:orders" and the operation is
     * "placeOrder".
     */
    static final String[] SERVICE_CHAINS = new String[]{"getRequest.getEnvelope.getBody.getPayloadRoot.getNamespaceURI"};
    /**
     * Both chains end in the local name of the payload's root element. One goes through the
     * payload source's node and the other through the envelope body.
     */
    static final String[] OPERATION_CHAINS = new String[]{"getRequest.getPayloadSource.getNode.getLocalName", "getRequest.getEnvelope.getBody.getPayloadRoot.getLocalName"};
    static final String[] PORT_CHAINS = new String[]{"getRequest.getSoapAction"};
    static final String[] URL_CHAINS = new String[]{"getRequest.getEnvelope.getBody.getPayloadRoot.getNamespaceURI"};
    static final String[] ACTION_CHAINS = new String[]{"getRequest.getSoapAction"};

    @Inject
    public SpringWSPayLoadGeneratorPost2dot0() {
        // The chain arrays are passed in the base class's order: service, operation, port, URL,
        // action.
        super(SERVICE_CHAINS, OPERATION_CHAINS, PORT_CHAINS, URL_CHAINS, ACTION_CHAINS);
    }
}

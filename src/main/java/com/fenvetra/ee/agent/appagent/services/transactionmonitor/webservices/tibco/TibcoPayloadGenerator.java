package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.tibco;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.AReflectiveSOAPPayloadGenerator;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Reads an incoming TIBCO BusinessWorks SOAP call from the SOAP event context, the first argument: service, operation, port and SOAP action from its WSDL binding information.
 */
@Singleton
public class TibcoPayloadGenerator extends AReflectiveSOAPPayloadGenerator {

    /**
     * Each value has two getter names, one for each naming an event context may expose. The SOAP
     * action has only one.
     */
    static final String[] SERVICE_CHAINS = new String[]{"getServiceName", "getService"};
    static final String[] OPERATION_CHAINS = new String[]{"getOperationName", "getOperation"};
    static final String[] PORT_CHAINS = new String[]{"getPortName", "getPort"};
    static final String[] URL_CHAINS = new String[]{"getEndpointURL", "getURL"};
    static final String[] ACTION_CHAINS = new String[]{"getSoapAction"};

    @Inject
    public TibcoPayloadGenerator() {
        super(SERVICE_CHAINS, OPERATION_CHAINS, PORT_CHAINS, URL_CHAINS, ACTION_CHAINS);
    }
}

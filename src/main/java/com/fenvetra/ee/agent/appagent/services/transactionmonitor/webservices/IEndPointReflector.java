package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

/**
 * Reads the identity of an incoming web service call from the framework's message: what web
 * service match rules and naming use.
 */
public interface IEndPointReflector {

    /**
     * A null value fails any web service rule condition set on that field.
     */
    String getWebServiceName();

    String getOperationName();

    String getWSDLPort();

    String getTransportURL();

    String getWSDLFile();

    String getSoapAction();
}

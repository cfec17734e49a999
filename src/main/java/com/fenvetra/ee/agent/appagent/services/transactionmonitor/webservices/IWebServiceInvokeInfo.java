package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

/**
 * What an outgoing web service call is: service, endpoint URL, operation and action. The web
 * service backend is named from it and the snapshot shows it.
 */
public interface IWebServiceInvokeInfo {

    /**
     * AWebServiceInvokeInfo.toString prints all four getters, so each one runs whenever an info is
     * logged.
     */
    String getWebServiceName();

    String getServiceURL();

    String getOperationName();

    /**
     * The SOAP action, or what stands for it in the protocol (for gRPC, the method type).
     */
    String getActionName();
}

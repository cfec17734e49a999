package com.fenvetra.ee.rest.controller.request.spi;

/**
 * Asks the controller which node name to use for a node of an application and tier.
 */
public interface IAppAgentNodeNameRequest extends IAgentRequest {

    /**
     * The component name and prefix go on the request; the chosen node name comes back on the
     * answer.
     */
    void setApplicationComponentName(String componentName);

    String getApplicationComponentName();

    void setNodeNamePrefix(String nodeNamePrefix);

    String getNodeNamePrefix();

    /** On the answer: the node name the controller chose. */
    String getNodeName();

    void setNodeName(String nodeName);
}

package com.fenvetra.ee.rest.controller.request.spi;

/**
 * A request that an app agent sends on behalf of one node.
 */
public interface IAppAgentRequest {

    /** Id of the sending node, 0 when not set. */
    long getComponentNodeId();

    /**
     * This takes the id as text, while the getter returns it as a long.
     */
    void setComponentNodeId(String componentNodeId);
}

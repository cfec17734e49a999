/*
 * Builds a controller request that asks for one node to be marked historical asynchronously,
 * passing the node id as a query parameter.
 */
package com.fenvetra.ee.rest.controller.request;

import com.fenvetra.ee.util.logging.ILogger;

public class MarkNodeHistoricalAsyncRequest extends AControllerRequest {

    public MarkNodeHistoricalAsyncRequest(String controllerHost, int controllerPort, String machineId, ILogger logger,
                                          String nodeId) {
        super(controllerHost, controllerPort, machineId, logger);
        // Assigns url outright rather than appending to it, and nodeId is concatenated as given.
        this.url = "/controller/rest/mark-nodes-historical-async?" + "application-component-node-ids=" + nodeId;
    }
}

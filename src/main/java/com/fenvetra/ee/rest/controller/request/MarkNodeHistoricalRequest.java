package com.fenvetra.ee.rest.controller.request;

import com.fenvetra.ee.util.logging.ILogger;

/**
 * Asks the controller to mark a node historical (for example when the agent shuts down), at
 * "/controller/rest/mark-nodes-historical?application-component-node-ids=id".
 */
public class MarkNodeHistoricalRequest extends AControllerRequest {

    public static final String MARK_NODES_HISTORICAL_URI = CONTROLLER_REST_URI_PREFIX + "mark-nodes-historical";

    private final String nodeId;

    public MarkNodeHistoricalRequest(String controllerHost, int controllerPort, String machineId, ILogger logger,
                                     String nodeId) {
        super(controllerHost, controllerPort, machineId, logger);
        this.nodeId = nodeId;
        // Replaces the URL the superclass set; the node id goes in as given, so node id "n1" gives
        // MARK_NODES_HISTORICAL_URI + "?application-component-node-ids=n1".
        this.url = MARK_NODES_HISTORICAL_URI + "?application-component-node-ids=" + nodeId;
    }

    public String getNodeId() {
        return nodeId;
    }
}

package com.fenvetra.ee.rest.controller.request.spi;

/**
 * Payload keys shared by the requests an app agent sends.
 */
public class AppAgentRequestConstants {

    /**
     * Same text as MetricRegistrationRequest.COMPONENT_NODE_ID, which is declared separately;
     * changing one does not change the other.
     */
    public static final String COMPONENT_NODE_ID = "component-node-id";

    public static final String STATUS_SUCCESS = "status-success";

    public static final String STATUS_MESSAGE = "status-message";

    public static final String CONTEXTUAL_LOGGING = "contextual-logging";

    public static final String ACCOUNT_KEY = "account-key";

    public static final String TIMESTAMP = "timestamp";

    public static final String AGENT_TYPE = "agent-type";
}

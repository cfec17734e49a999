package com.fenvetra.ee.rest.controller.request;

import com.fenvetra.ee.rest.ResponseReadException;
import com.fenvetra.ee.rest.controller.request.spi.ISystemAgentReregistrationRequest;
import com.fenvetra.ee.util.logging.ILogger;

/**
 * Registers a machine agent again at "/controller/instance/id/systemagentreregistration",
 * naming the agent id it had when it is known.
 */
public class SystemAgentReregistrationRequest extends SystemAgentRegistrationRequest implements ISystemAgentReregistrationRequest {

    public static final String SYSTEM_AGENT_REREGISTRATION_SUFFIX = "systemagentreregistration";

    static final String EXISTING_AGENT_ID = "existing-agent-id";

    public SystemAgentReregistrationRequest(String controllerHost, int controllerPort, String machineId, ILogger logger) {
        super(logger);
        this.machineId = machineId;
        // Builds the URL from CONTROLLER_URI_PREFIX and the machine id alone; machine id "m1"
        // gives CONTROLLER_URI_PREFIX + "m1/systemagentreregistration".
        this.url = CONTROLLER_URI_PREFIX + machineId + "/" + SYSTEM_AGENT_REREGISTRATION_SUFFIX;
    }

    public SystemAgentReregistrationRequest(String controllerHost, int controllerPort, String machineId,
                                            String existingAgentId, ILogger logger) {
        // Chains to the first constructor so the URL and machine id are set before the argument is
        // added.
        this(controllerHost, controllerPort, machineId, logger);
        // With no known agent id the "existing-agent-id" argument is left out.
        if (existingAgentId != null) {
            addArgumentWithNoAttributes(EXISTING_AGENT_ID, existingAgentId);
        }
    }

    /**
     * Reads the controller's answer.
     */
    public SystemAgentReregistrationRequest(String responseBody, ILogger logger) throws ResponseReadException {
        super(responseBody, logger);
    }

    @Override
    public String getExistingAgentId() {
        return getValueForArgument(EXISTING_AGENT_ID);
    }
}

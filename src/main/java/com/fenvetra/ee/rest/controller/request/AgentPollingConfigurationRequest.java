package com.fenvetra.ee.rest.controller.request;

import com.fenvetra.ee.rest.ResponseReadException;
import com.fenvetra.ee.util.logging.ILogger;
import com.fenvetra.ee.util.spi.IHttpExecutionResponse;

/**
 * A configuration request that an agent sends on every poll; the answer carries the agent's
 * configuration when it changed since the timestamp the agent sent.
 */
public abstract class AgentPollingConfigurationRequest extends ABinaryControllerRequest {

    public static final String AGENT_ID = "agent-id";

    public static final String LAST_UPDATED_TIMESTAMP = "last-updated-timestamp";

    protected AgentPollingConfigurationRequest(String controllerHost, int port, String machineId, String agentId, ILogger logger) {
        super(controllerHost, port, machineId, logger);
        // Only the sending constructor sets the agent id; an answer carries whatever id the
        // controller put in.
        payload.put(AGENT_ID, agentId);
    }

    protected AgentPollingConfigurationRequest(IHttpExecutionResponse response, ILogger logger) throws ResponseReadException {
        super(response, logger);
    }

    public String getAgentId() {
        return (String) payload.get(AGENT_ID);
    }

    public void setLastUpdatedTimestamp(long timestamp) {
        payload.put(LAST_UPDATED_TIMESTAMP, Long.valueOf(timestamp));
    }

    public long getLastUpdatedTimestamp() {
        // Missing reads as 0; a stored value of any type other than Long throws
        // ClassCastException.
        Long timestamp = (Long) payload.get(LAST_UPDATED_TIMESTAMP);
        return timestamp == null ? 0 : timestamp.longValue();
    }
}

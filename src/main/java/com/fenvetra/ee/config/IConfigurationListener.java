package com.fenvetra.ee.config;

import com.fenvetra.ee.rest.controller.request.AgentPollingConfigurationRequest;

/**
 * Told about each configuration poll of an agent: the request before it is sent, and the
 * controller's answer once it was read.
 */
public interface IConfigurationListener {

    void setLastUpdatedConfiguration(AgentPollingConfigurationRequest request);

    /**
     * The controller's reply arrives in the same type as the outgoing poll.
     */
    void configurationChanged(AgentPollingConfigurationRequest response);
}

package com.fenvetra.ee.agent.appagent.kernel.nonboot.spi;

import com.fenvetra.ee.rest.controller.request.spi.IAppAgentConfigurationRequest;

/**
 * Follows the configuration the controller sends: it may add what it knows (timestamps of the
 * configuration it holds) to each outgoing request, and is handed each answer.
 */
public interface IServiceConfigListener {

    /**
     * Called on each outgoing configuration request before it is sent.
     */
    void updateAppAgentConfigurationRequest(IAppAgentConfigurationRequest appAgentConfigRequest);

    /**
     * Receives the controller's answer as the same request type that was sent.
     */
    void serviceConfigChanged(IAppAgentConfigurationRequest serviceConfigData);
}

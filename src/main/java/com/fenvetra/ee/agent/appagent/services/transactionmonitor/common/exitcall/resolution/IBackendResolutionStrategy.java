package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.resolution;

import com.fenvetra.ee.rest.controller.request.spi.IAppAgentConfigurationRequest;

/**
 * Turns a configuration answer into backend resolution. The delegate asks isApplicable before
 * serviceConfigChanged.
 */
public interface IBackendResolutionStrategy
{

    String getDescription();

    boolean isApplicable(IAppAgentConfigurationRequest response);

    void serviceConfigChanged(IAppAgentConfigurationRequest response);

    AgentExitInfo transform(IAppAgentConfigurationRequest response);

    void updateAppAgentConfigurationRequest(IAppAgentConfigurationRequest response);
}

package com.fenvetra.ee.agent.appagent.services.transactionmonitor.config;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.backendconfig.AgentBackendDiscoveryConfig;

import java.util.List;

/**
 * The configuration of one exit point type: whether it is monitored and its backend discovery
 * (naming) rules.
 */
public interface IExitPointConfiguration
{
    boolean isEnabled();

    /**
     * The rules that decide how backends of this exit point type are named.
     */
    List<AgentBackendDiscoveryConfig> getBackendDiscoveryConfig();
}

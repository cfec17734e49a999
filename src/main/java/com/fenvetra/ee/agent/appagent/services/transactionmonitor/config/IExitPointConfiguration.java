package com.fenvetra.ee.agent.appagent.services.transactionmonitor.config;


public interface IExitPointConfiguration
{
    Object getBackendDiscoveryConfig();
}

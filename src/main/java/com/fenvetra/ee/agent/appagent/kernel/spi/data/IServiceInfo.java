package com.fenvetra.ee.agent.appagent.kernel.spi.data;

/**
 * A service named by the agent configuration, whether it is enabled, and its configuration.
 */
public interface IServiceInfo {

    String getName();

    /**
     * ServiceBootstrapInfo lists only enabled entries as services to start.
     */
    boolean isEnabled();

    IServiceConfig getConfiguration();
}

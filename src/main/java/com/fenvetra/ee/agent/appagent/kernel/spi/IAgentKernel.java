package com.fenvetra.ee.agent.appagent.kernel.spi;

import com.appdynamics.apm.appagent.api.debug.IAgentCommunicator;
import com.fenvetra.ee.agent.appagent.kernel.spi.exception.KernelStartException;

/**
 * The agent's kernel: loads the configuration and starts the services.
 */
public interface IAgentKernel {

    /**
     * Loads the configuration and starts the services. The managers below are what later callers
     * reach through the kernel.
     */
    void start() throws KernelStartException;

    ILifeCycleManager getLifeCycleManager();

    IConfigManager getConfigManager();

    String getLogsDir();

    String getAgentRuntimeDir();

    String getConfDir();

    String getRuntimeConfDir();

    String getBaseConfDir();

    String getNodeDirName();

    IAgentCommunicator getInlineAgentCommunicator();
}

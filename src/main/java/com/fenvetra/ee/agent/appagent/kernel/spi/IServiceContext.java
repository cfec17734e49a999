package com.fenvetra.ee.agent.appagent.kernel.spi;

import com.fenvetra.ee.util.spi.IAgentScheduledExecutorService;

/**
 * What a running service may reach: the kernel and the agent's global scheduler.
 */
public interface IServiceContext {

    IAgentKernel getKernel();

    /**
     * The agent-wide scheduler, shared by all services.
     */
    IAgentScheduledExecutorService getAgentScheduler();
}

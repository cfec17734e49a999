package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.appagent.kernel.controller.events.EventHandler;
import com.fenvetra.ee.agent.appagent.kernel.controller.metrics.MetricHandler;
import com.fenvetra.ee.agent.appagent.kernel.spi.IAgentKernel;
import com.fenvetra.ee.agent.appagent.kernel.spi.IServiceContext;
import com.fenvetra.ee.util.spi.IAgentScheduledExecutorService;

/**
 * What the life cycle manager hands each service it starts.
 */
public class AgentServiceContext implements IServiceContext {

    private final IAgentKernel kernel;
    private final IAgentScheduledExecutorService scheduler;
    private final EventHandler eventHandler;
    private final MetricHandler metricHandler;
    private final IAgentInstallManager installManager;

    /**
     * Stores the references as given, with no null checks.
     */
    public AgentServiceContext(IAgentKernel kernel, IAgentScheduledExecutorService scheduler, EventHandler eventHandler,
                               MetricHandler metricHandler, IAgentInstallManager installManager) {
        // All fields are final and set only here, so after construction the context can be read
        // from any thread.
        this.kernel = kernel;
        this.scheduler = scheduler;
        this.eventHandler = eventHandler;
        this.metricHandler = metricHandler;
        this.installManager = installManager;
    }

    @Override
    public IAgentKernel getKernel() {
        return kernel;
    }

    @Override
    public IAgentScheduledExecutorService getAgentScheduler() {
        return scheduler;
    }

    public EventHandler getEventHandler() {
        return eventHandler;
    }

    public MetricHandler getMetricHandler() {
        return metricHandler;
    }

    public IAgentInstallManager getInstallManager() {
        return installManager;
    }
}

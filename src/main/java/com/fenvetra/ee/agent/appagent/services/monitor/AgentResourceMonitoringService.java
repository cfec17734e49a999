package com.fenvetra.ee.agent.appagent.services.monitor;

import com.fenvetra.ee.agent.appagent.kernel.spi.IAgentService;
import com.fenvetra.ee.agent.appagent.kernel.spi.IServiceContext;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.IServiceConfig;
import com.fenvetra.ee.agent.appagent.services.jmxservice.jvm.AgentResourceTracker;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The service that has the agent report its own resource use while it runs.
 */
@Singleton
public class AgentResourceMonitoringService implements IAgentService {

    /**
     * The tracker is shared by both start paths: start and hotEnable start it, while stop and
     * hotDisable stop it.
     */
    private final AgentResourceTracker tracker;

    @Inject
    public AgentResourceMonitoringService(AgentResourceTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public String getName() {
        return "AgentResourceMonitor";
    }

    @Override
    public void setServiceContext(IServiceContext serviceContext) {
    }

    @Override
    public void configure(IServiceConfig serviceConfig) {
    }

    @Override
    public void start() {
        tracker.start();
    }

    @Override
    public void allServicesStarted() {
    }

    @Override
    public void stop() {
        tracker.stop();
    }

    /**
     * A hot disable stops tracking just as stop does, and hotEnable starts it again on the same
     * tracker.
     */
    @Override
    public void hotDisable() {
        tracker.stop();
    }

    @Override
    public void hotEnable() {
        tracker.start();
    }
}

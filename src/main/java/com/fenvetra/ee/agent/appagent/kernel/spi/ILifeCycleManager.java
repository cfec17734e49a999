package com.fenvetra.ee.agent.appagent.kernel.spi;

import com.fenvetra.ee.agent.appagent.kernel.controller.events.EventHandler;

import java.util.Map;

/**
 * Starts and stops the agent's services and knows which of them run.
 */
public interface ILifeCycleManager {

    /**
     * @return the running services by name
     */
    Map<String, Service> getRunningServices();

    EventHandler getEventHandler();
}

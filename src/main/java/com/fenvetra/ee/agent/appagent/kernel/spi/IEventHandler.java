package com.fenvetra.ee.agent.appagent.kernel.spi;

import com.fenvetra.ee.agent.commonservices.eventgeneration.IEventGenerationService;

/**
 * Hands out the service that sends the agent's events to the controller.
 */
public interface IEventHandler {
    /**
     * Returns the service; events are sent through it, not through this handler.
     */
    IEventGenerationService getEventService();
}

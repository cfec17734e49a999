package com.fenvetra.ee.agent.appagent.kernel.controller.events;

import com.fenvetra.ee.agent.appagent.kernel.spi.IEventHandler;
import com.fenvetra.ee.agent.commonservices.eventgeneration.IEventGenerationService;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Hands out the kernel's event generation service, created on first use.
 */
@Singleton
public class EventHandler implements IEventHandler {

    private final EventGenerationServiceFactory factory;

    @Inject
    public EventHandler(EventGenerationServiceFactory factory) {
        this.factory = factory;
    }

    @Override
    public IEventGenerationService getEventService() {
        return factory.getEventGenerationService();
    }
}

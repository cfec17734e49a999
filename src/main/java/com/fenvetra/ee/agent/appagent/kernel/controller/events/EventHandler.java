package com.fenvetra.ee.agent.appagent.kernel.controller.events;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.kernel.spi.IEventHandler;
import com.fenvetra.ee.agent.commonservices.eventgeneration.IEventGenerationService;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Hands out the kernel's event generation service, created on first use and sending its events
 * to the controller.
 */
@Singleton
public class EventHandler implements IEventHandler {

    private final EventGenerationServiceFactory factory;
    private final IConfigurationChannel configChannel;
    private volatile boolean subscribed;

    @Inject
    public EventHandler(EventGenerationServiceFactory factory, IConfigurationChannel configChannel) {
        this.factory = factory;
        this.configChannel = configChannel;
    }

    /**
     * The service, which publishes to the controller the configuration channel talks to.
     */
    @Override
    public IEventGenerationService getEventService() {
        // The factory is asked on every call; only the subscription happens once.
        IEventGenerationService service = factory.getEventGenerationService();
        // Double-checked on the volatile flag, so the sender is attached once per handler even
        // when several threads make the first call together.
        if (!subscribed) {
            synchronized (this) {
                if (!subscribed) {
                    service.setEventSubscriber(new AppAgentEventSender(configChannel));
                    // Set only after the subscriber is attached, so no thread skips the block
                    // before the service has its sender.
                    subscribed = true;
                }
            }
        }
        return service;
    }
}

/*
 * Supplies EventGenerationServiceFactory objects to dagger by holding one provider for each
 * constructor argument. Each get call pulls fresh values from the three providers and builds a new
 * EventGenerationServiceFactory, so this class keeps no instance of its own.
 */
package com.fenvetra.ee.agent.appagent.kernel.controller.events;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.configuration.spi.IAgentSchedulerManager;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Factory for creating the EventGenerationServiceFactory
 *
 */
public final class EventGenerationServiceFactory_Factory implements Factory<EventGenerationServiceFactory> {
    private final Provider<IAgentSchedulerManager> schedulerManagerProvider;
    private final Provider<IConfigurationChannel> channelProvider;
    private final Provider<IConfigManager> configManagerProvider;

    public EventGenerationServiceFactory_Factory(Provider<IAgentSchedulerManager> schedulerManagerProvider, Provider<IConfigurationChannel> channelProvider, Provider<IConfigManager> configManagerProvider) {
        // These asserts run only when assertions are enabled; otherwise a null provider is
        // accepted and only fails when get calls it.
        assert schedulerManagerProvider != null;
        this.schedulerManagerProvider = schedulerManagerProvider;
        assert channelProvider != null;
        this.channelProvider = channelProvider;
        assert configManagerProvider != null;
        this.configManagerProvider = configManagerProvider;
    }

    @Override
    public EventGenerationServiceFactory get() {
        // The arguments are in the constructor's order: scheduler manager, configuration channel,
        // config manager.
        return new EventGenerationServiceFactory(schedulerManagerProvider.get(), channelProvider.get(), configManagerProvider.get());
    }

    /**
     * A static shortcut that is equivalent to calling the constructor.
     */
    public static Factory<EventGenerationServiceFactory> create(Provider<IAgentSchedulerManager> schedulerManagerProvider, Provider<IConfigurationChannel> channelProvider, Provider<IConfigManager> configManagerProvider) {
        return new EventGenerationServiceFactory_Factory(schedulerManagerProvider, channelProvider, configManagerProvider);
    }
}

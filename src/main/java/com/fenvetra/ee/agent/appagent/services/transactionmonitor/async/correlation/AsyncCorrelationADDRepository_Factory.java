/*
 * Dagger factory that builds AsyncCorrelationADDRepository by pulling one value from each of its
 * five providers. Each get() call runs the constructor again, which also registers a config
 * listener and schedules the repository's tasks. create is a static shortcut to the constructor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation;

import com.fenvetra.ee.agent.appagent.kernel.controller.events.EventHandler;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.add.ADDRegistrationChannel;
import com.fenvetra.ee.agent.configuration.spi.IAgentSchedulerManager;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class AsyncCorrelationADDRepository_Factory implements Factory<AsyncCorrelationADDRepository> {
  private final Provider<IConfigManager> configManagerProvider;

  private final Provider<IAgentSchedulerManager> agentSchedulerManagerProvider;

  private final Provider<EventHandler> eventHandlerProvider;

  private final Provider<IConfigurationChannel> configChannelProvider;

  private final Provider<ADDRegistrationChannel> addRegistrationChannelProvider;

  public AsyncCorrelationADDRepository_Factory(
      Provider<IConfigManager> configManagerProvider,
      Provider<IAgentSchedulerManager> agentSchedulerManagerProvider,
      Provider<EventHandler> eventHandlerProvider,
      Provider<IConfigurationChannel> configChannelProvider,
      Provider<ADDRegistrationChannel> addRegistrationChannelProvider) {
    // These asserts run only when assertions are enabled; otherwise null providers are stored as
    // given and fail later in get().
    assert configManagerProvider != null;
    this.configManagerProvider = configManagerProvider;
    assert agentSchedulerManagerProvider != null;
    this.agentSchedulerManagerProvider = agentSchedulerManagerProvider;
    assert eventHandlerProvider != null;
    this.eventHandlerProvider = eventHandlerProvider;
    assert configChannelProvider != null;
    this.configChannelProvider = configChannelProvider;
    assert addRegistrationChannelProvider != null;
    this.addRegistrationChannelProvider = addRegistrationChannelProvider;
  }

  /**
   * The provider values are passed in the constructor's parameter order. Every call yields a new
   * repository, so keeping a single instance depends on whatever holds this factory.
   */
  @Override
  public AsyncCorrelationADDRepository get() {
    return new AsyncCorrelationADDRepository(
        configManagerProvider.get(),
        agentSchedulerManagerProvider.get(),
        eventHandlerProvider.get(),
        configChannelProvider.get(),
        addRegistrationChannelProvider.get());
  }

  /**
   * Only forwards to the constructor; it has no caching or extra checks.
   */
  public static Factory<AsyncCorrelationADDRepository> create(
      Provider<IConfigManager> configManagerProvider,
      Provider<IAgentSchedulerManager> agentSchedulerManagerProvider,
      Provider<EventHandler> eventHandlerProvider,
      Provider<IConfigurationChannel> configChannelProvider,
      Provider<ADDRegistrationChannel> addRegistrationChannelProvider) {
    return new AsyncCorrelationADDRepository_Factory(
    		configManagerProvider,
        agentSchedulerManagerProvider,
        eventHandlerProvider,
        configChannelProvider,
        addRegistrationChannelProvider
        );
  }
}

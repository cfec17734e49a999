/*
 * Dagger factory for ADDRetryCoordinator that holds providers for the configuration channel,
 * registration sender, REST request factory, successful pool and scheduler manager. get() reads
 * each provider once and passes the values to the coordinator constructor in that order. The
 * coordinator it returns schedules nothing until its own create() is called.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.add;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.RestRequestFactory;
import com.fenvetra.ee.agent.configuration.spi.IAgentSchedulerManager;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ADDRetryCoordinator_Factory implements Factory<ADDRetryCoordinator> {
  private final Provider<IConfigurationChannel> configurationChannelProvider;

  private final Provider<ADDRegistrationSender> senderProvider;

  private final Provider<RestRequestFactory> restRequestFactoryProvider;

  private final Provider<ADDSuccessfulPool> addSuccessfulPoolProvider;

  private final Provider<IAgentSchedulerManager> schedulerManagerProvider;

  public ADDRetryCoordinator_Factory(
      Provider<IConfigurationChannel> configurationChannelProvider,
      Provider<ADDRegistrationSender> senderProvider,
      Provider<RestRequestFactory> restRequestFactoryProvider,
      Provider<ADDSuccessfulPool> addSuccessfulPoolProvider,
      Provider<IAgentSchedulerManager> schedulerManagerProvider) {
    // These asserts guard against null providers only when assertions are enabled; otherwise a
    // null provider fails at get().
    assert configurationChannelProvider != null;
    this.configurationChannelProvider = configurationChannelProvider;
    assert senderProvider != null;
    this.senderProvider = senderProvider;
    assert restRequestFactoryProvider != null;
    this.restRequestFactoryProvider = restRequestFactoryProvider;
    assert addSuccessfulPoolProvider != null;
    this.addSuccessfulPoolProvider = addSuccessfulPoolProvider;
    assert schedulerManagerProvider != null;
    this.schedulerManagerProvider = schedulerManagerProvider;
  }

  @Override
  public ADDRetryCoordinator get() {
    // The coordinator keeps the REST request factory only long enough to take its agent REST
    // request factory out of it.
    return new ADDRetryCoordinator(
        configurationChannelProvider.get(),
        senderProvider.get(),
        restRequestFactoryProvider.get(),
        addSuccessfulPoolProvider.get(),
        schedulerManagerProvider.get());
  }

  /**
   * Static creation hook that wraps the five providers without reading them.
   */
  public static Factory<ADDRetryCoordinator> create(
      Provider<IConfigurationChannel> configurationChannelProvider,
      Provider<ADDRegistrationSender> senderProvider,
      Provider<RestRequestFactory> restRequestFactoryProvider,
      Provider<ADDSuccessfulPool> addSuccessfulPoolProvider,
      Provider<IAgentSchedulerManager> schedulerManagerProvider) {
    return new ADDRetryCoordinator_Factory(
        configurationChannelProvider,
        senderProvider,
        restRequestFactoryProvider,
        addSuccessfulPoolProvider,
        schedulerManagerProvider);
  }
}

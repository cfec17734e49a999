/*
 * Builds ADDRegistrationRetryTask instances for Dagger from four providers: the configuration
 * channel, the registration sender, the agent REST request factory and the successful pool. The
 * constructor or the static create stores the providers. Each get() call then asks every provider
 * for a value and passes the values, in that order, to a new task.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.add;

import com.fenvetra.ee.agent.appagent.kernel.nonboot.spi.IAgentRestRequestFactory;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ADDRegistrationRetryTask_Factory implements Factory<ADDRegistrationRetryTask> {
  private final Provider<IConfigurationChannel> configurationChannelProvider;

  private final Provider<ADDRegistrationSender> senderProvider;

  private final Provider<IAgentRestRequestFactory> agentRestRequestFactoryProvider;

  private final Provider<ADDSuccessfulPool> successfulPoolProvider;

  public ADDRegistrationRetryTask_Factory(
      Provider<IConfigurationChannel> configurationChannelProvider,
      Provider<ADDRegistrationSender> senderProvider,
      Provider<IAgentRestRequestFactory> agentRestRequestFactoryProvider,
      Provider<ADDSuccessfulPool> successfulPoolProvider) {
    // These asserts only run when the JVM has assertions enabled; without them a null provider is
    // stored as is and fails later, at get().
    assert configurationChannelProvider != null;
    this.configurationChannelProvider = configurationChannelProvider;
    assert senderProvider != null;
    this.senderProvider = senderProvider;
    assert agentRestRequestFactoryProvider != null;
    this.agentRestRequestFactoryProvider = agentRestRequestFactoryProvider;
    assert successfulPoolProvider != null;
    this.successfulPoolProvider = successfulPoolProvider;
  }

  @Override
  public ADDRegistrationRetryTask get() {
    // A new task is built on every call; whether its collaborators are shared instances depends on
    // how each provider is bound.
    return new ADDRegistrationRetryTask(
        configurationChannelProvider.get(),
        senderProvider.get(),
        agentRestRequestFactoryProvider.get(),
        successfulPoolProvider.get());
  }

  /**
   * Static entry point that only wraps the four providers in a new factory, without reading any of
   * them.
   */
  public static Factory<ADDRegistrationRetryTask> create(
      Provider<IConfigurationChannel> configurationChannelProvider,
      Provider<ADDRegistrationSender> senderProvider,
      Provider<IAgentRestRequestFactory> agentRestRequestFactoryProvider,
      Provider<ADDSuccessfulPool> successfulPoolProvider) {
    return new ADDRegistrationRetryTask_Factory(
        configurationChannelProvider,
        senderProvider,
        agentRestRequestFactoryProvider,
        successfulPoolProvider);
  }
}

/*
 * Dagger factory that builds ADDRegistrationSender from a configuration channel provider and a
 * REST request factory provider. Both providers are held as fields and read on every get().
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.add;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.RestRequestFactory;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ADDRegistrationSender_Factory implements Factory<ADDRegistrationSender> {
  private final Provider<IConfigurationChannel> configurationChannelProvider;

  private final Provider<RestRequestFactory> restRequestFactoryProvider;

  public ADDRegistrationSender_Factory(
      Provider<IConfigurationChannel> configurationChannelProvider,
      Provider<RestRequestFactory> restRequestFactoryProvider) {
    // These null checks run only with assertions enabled, so without them a null provider surfaces
    // later, at get().
    assert configurationChannelProvider != null;
    this.configurationChannelProvider = configurationChannelProvider;
    assert restRequestFactoryProvider != null;
    this.restRequestFactoryProvider = restRequestFactoryProvider;
  }

  @Override
  public ADDRegistrationSender get() {
    // Each call constructs a new sender; the @Singleton scope on the sender is applied by whatever
    // wraps this factory, not by this class.
    return new ADDRegistrationSender(
        configurationChannelProvider.get(), restRequestFactoryProvider.get());
  }

  public static Factory<ADDRegistrationSender> create(
      Provider<IConfigurationChannel> configurationChannelProvider,
      Provider<RestRequestFactory> restRequestFactoryProvider) {
    return new ADDRegistrationSender_Factory(configurationChannelProvider, restRequestFactoryProvider);
  }
}

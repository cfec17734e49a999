/*
 * Dagger Factory that builds ADDRegistrationChannel from five providers, one for each constructor
 * argument. Each call to get() asks every provider for a value and constructs a new channel, so
 * this factory itself keeps no instance between calls.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.add;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.BTRegistrationChannelDebugHelper;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.RestRequestFactory;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ADDRegistrationChannel_Factory implements Factory<ADDRegistrationChannel> {
  private final Provider<IConfigurationChannel> configChannelProvider;
  private final Provider<RestRequestFactory> restRequestFactoryProvider;
  private final Provider<BTRegistrationChannelDebugHelper> btRegistrationChannelDebugHelperProvider;
  private final Provider<ADDRegistrationSender> addRegistrationSenderProvider;
  private final Provider<ADDRetryCoordinator> addRetryCoordinatorProvider;

  /**
   * The asserts only run when the JVM has assertions enabled; otherwise null providers are stored
   * without a check.
   */
  public ADDRegistrationChannel_Factory(Provider<IConfigurationChannel> configChannelProvider, Provider<RestRequestFactory> restRequestFactoryProvider, Provider<BTRegistrationChannelDebugHelper> btRegistrationChannelDebugHelperProvider, Provider<ADDRegistrationSender> addRegistrationSenderProvider, Provider<ADDRetryCoordinator> addRetryCoordinatorProvider) {
    assert configChannelProvider != null;
    this.configChannelProvider = configChannelProvider;
    assert restRequestFactoryProvider != null;
    this.restRequestFactoryProvider = restRequestFactoryProvider;
    assert btRegistrationChannelDebugHelperProvider != null;
    this.btRegistrationChannelDebugHelperProvider = btRegistrationChannelDebugHelperProvider;
    assert addRegistrationSenderProvider != null;
    this.addRegistrationSenderProvider = addRegistrationSenderProvider;
    assert addRetryCoordinatorProvider != null;
    this.addRetryCoordinatorProvider = addRetryCoordinatorProvider;
  }

  @Override
  public ADDRegistrationChannel get() {    
    // Arguments are passed in the channel constructor's order; building a channel also calls
    // create() on the retry coordinator it receives.
    return new ADDRegistrationChannel(
        configChannelProvider.get(), 
        restRequestFactoryProvider.get(), 
        btRegistrationChannelDebugHelperProvider.get(), 
        addRegistrationSenderProvider.get(), 
        addRetryCoordinatorProvider.get());
  }

  /**
   * Static equivalent of the constructor, returning the factory through the Factory interface.
   */
  public static Factory<ADDRegistrationChannel> create(Provider<IConfigurationChannel> configChannelProvider, Provider<RestRequestFactory> restRequestFactoryProvider, Provider<BTRegistrationChannelDebugHelper> btRegistrationChannelDebugHelperProvider, Provider<ADDRegistrationSender> addRegistrationSenderProvider, Provider<ADDRetryCoordinator> addRetryCoordinatorProvider) {    
    return new ADDRegistrationChannel_Factory(configChannelProvider, restRequestFactoryProvider, btRegistrationChannelDebugHelperProvider, addRegistrationSenderProvider, addRetryCoordinatorProvider);
  }
}

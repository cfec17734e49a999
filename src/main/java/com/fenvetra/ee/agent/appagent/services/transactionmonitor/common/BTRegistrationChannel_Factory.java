/*
 * Dagger factory that creates a BTRegistrationChannel from five Providers, one for each
 * constructor dependency. The Providers are stored once, and each call to get asks all five for a
 * value and passes them to a new channel. Whether those values are shared across calls is up to
 * the Providers, because the factory itself caches nothing.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.kernel.nonboot.spi.IMetricHandler;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.BackendRegistrationDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.federation.FederationMetadataRegistrationDelegate;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class BTRegistrationChannel_Factory implements Factory<BTRegistrationChannel> {
  private final Provider<IConfigManager> configManagerProvider;
  private final Provider<IMetricHandler> metricHandlerProvider;
  private final Provider<BTRegistrationChannelDebugHelper> btRegistrationChannelDebugHelperProvider;
  private final Provider<BackendRegistrationDelegate> backendRegistrationDelegateProvider;
  private final Provider<FederationMetadataRegistrationDelegate> metadataRegistrationDelegateProvider;

  public BTRegistrationChannel_Factory(Provider<IConfigManager> configManagerProvider,
      Provider<IMetricHandler> metricHandlerProvider,
      Provider<BTRegistrationChannelDebugHelper> btRegistrationChannelDebugHelperProvider,
      Provider<BackendRegistrationDelegate> backendRegistrationDelegateProvider,
      Provider<FederationMetadataRegistrationDelegate> metadataRegistrationDelegateProvider) {
    // These asserts run only when the JVM has assertions enabled. Otherwise a null provider is
    // stored here and shows up as a NullPointerException on the first get.
    assert configManagerProvider != null;
    this.configManagerProvider = configManagerProvider;
    assert metricHandlerProvider != null;
    this.metricHandlerProvider = metricHandlerProvider;
    assert btRegistrationChannelDebugHelperProvider != null;
    this.btRegistrationChannelDebugHelperProvider = btRegistrationChannelDebugHelperProvider;
    assert backendRegistrationDelegateProvider != null;
    this.backendRegistrationDelegateProvider = backendRegistrationDelegateProvider;
    assert metadataRegistrationDelegateProvider != null;
    this.metadataRegistrationDelegateProvider = metadataRegistrationDelegateProvider;
  }

  @Override
  public BTRegistrationChannel get() {
    // Arguments follow the constructor's parameter order. The metadata delegate may come back
    // null, because the channel null-checks it before use.
    return new BTRegistrationChannel(
        configManagerProvider.get(),
        metricHandlerProvider.get(),
        btRegistrationChannelDebugHelperProvider.get(),
        backendRegistrationDelegateProvider.get(),
        metadataRegistrationDelegateProvider.get());
  }

  /**
   * Static entry point that builds the factory and returns it typed as a plain Factory for the
   * channel.
   */
  public static Factory<BTRegistrationChannel> create(
      Provider<IConfigManager> configManagerProvider,
      Provider<IMetricHandler> metricHandlerProvider,
      Provider<BTRegistrationChannelDebugHelper> btRegistrationChannelDebugHelperProvider,
      Provider<BackendRegistrationDelegate> backendRegistrationDelegateProvider,
      Provider<FederationMetadataRegistrationDelegate> metadataRegistrationDelegateProvider) {
    return new BTRegistrationChannel_Factory(
        configManagerProvider,
        metricHandlerProvider,
        btRegistrationChannelDebugHelperProvider,
        backendRegistrationDelegateProvider,
        metadataRegistrationDelegateProvider);
  }
}

/*
 * Provider-based factory for ReverseProxyConfiguration. Each get() asks the provider for a config
 * manager and builds a new instance, whose constructor registers it as a listener.
 */
package com.fenvetra.ee.agent.appagent.kernel.controller;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ReverseProxyConfiguration_Factory implements Factory<ReverseProxyConfiguration> {
  private final Provider<IConfigManager> configManagerProvider;

  public ReverseProxyConfiguration_Factory(Provider<IConfigManager> configManagerProvider) {
    // Checked only when assertions are enabled with -ea.
    assert configManagerProvider != null;
    this.configManagerProvider = configManagerProvider;
  }

  @Override
  public ReverseProxyConfiguration get() {
    return new ReverseProxyConfiguration(configManagerProvider.get());
  }

  public static Factory<ReverseProxyConfiguration> create(
      Provider<IConfigManager> configManagerProvider) {
    return new ReverseProxyConfiguration_Factory(configManagerProvider);
  }
}

/*
 * Dagger Factory that builds a QuarkusResteasyConfiguration from the IConfigManager its provider
 * supplies. Each get() call asks the provider again and constructs a new configuration, and each
 * new object registers itself as a listener in its constructor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.quarkus.resteasy;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class QuarkusResteasyConfiguration_Factory implements Factory<QuarkusResteasyConfiguration> {
  private final Provider<IConfigManager> configManagerProvider;

  public QuarkusResteasyConfiguration_Factory(Provider<IConfigManager> configManagerProvider) {
    assert configManagerProvider != null;
    this.configManagerProvider = configManagerProvider;
  }

  @Override
  public QuarkusResteasyConfiguration get() {
    return new QuarkusResteasyConfiguration(configManagerProvider.get());
  }

  public static Factory<QuarkusResteasyConfiguration> create(Provider<IConfigManager> configManagerProvider) {
    return new QuarkusResteasyConfiguration_Factory(configManagerProvider);
  }
}

/*
 * Dagger factory that builds a new VertxMessageExitTypeConfiguration on each get, taking its
 * IConfigManager from the provider.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.message;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class VertxMessageExitTypeConfiguration_Factory implements Factory<VertxMessageExitTypeConfiguration> {
  private final Provider<IConfigManager> configManagerProvider;

  public VertxMessageExitTypeConfiguration_Factory(Provider<IConfigManager> configManagerProvider) {
    assert configManagerProvider != null;
    this.configManagerProvider = configManagerProvider;
  }

  @Override
  public VertxMessageExitTypeConfiguration get() {
    // Singleton scoping is not applied in this factory; every get calls the constructor.
    return new VertxMessageExitTypeConfiguration(configManagerProvider.get());
  }

  public static Factory<VertxMessageExitTypeConfiguration> create(
      Provider<IConfigManager> configManagerProvider) {
    return new VertxMessageExitTypeConfiguration_Factory(configManagerProvider);
  }
}

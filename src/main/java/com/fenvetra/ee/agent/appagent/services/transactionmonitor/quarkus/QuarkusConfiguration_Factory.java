/*
 * Dagger factory that builds a new QuarkusConfiguration on each get. It takes the config manager
 * from its provider at that moment, so every instance registers itself as a property listener with
 * that manager.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.quarkus;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Factory for the {@link QuarkusConfiguration} type.
 */
public final class QuarkusConfiguration_Factory implements Factory<QuarkusConfiguration> {
  private final Provider<IConfigManager> configManagerProvider;

  public QuarkusConfiguration_Factory(Provider<IConfigManager> configManagerProvider) {
    // Checked only when assertions are enabled; otherwise a null provider fails later, in get.
    assert configManagerProvider != null;
    this.configManagerProvider = configManagerProvider;
  }

  @Override
  public QuarkusConfiguration get() {
    return new QuarkusConfiguration(
        configManagerProvider.get());
  }

  public static Factory<QuarkusConfiguration> create(Provider<IConfigManager> configManagerProvider) {
    return new QuarkusConfiguration_Factory(configManagerProvider);
  }
}

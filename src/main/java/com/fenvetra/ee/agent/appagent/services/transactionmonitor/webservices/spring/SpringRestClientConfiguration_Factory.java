/*
 * Dagger factory that builds a new SpringRestClientConfiguration on each get(), passing it the
 * current config manager from the provider; the new instance then registers itself as a listener.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.spring;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class SpringRestClientConfiguration_Factory implements Factory<SpringRestClientConfiguration> {
  private final Provider<IConfigManager> configManagerProvider;

  public SpringRestClientConfiguration_Factory(Provider<IConfigManager> configManagerProvider) {
    // The null check runs only when Java assertions are enabled.
    assert configManagerProvider != null;
    this.configManagerProvider = configManagerProvider;
  }

  @Override
  public SpringRestClientConfiguration get() {
    return new SpringRestClientConfiguration(configManagerProvider.get());
  }

  /**
   * Static helper, equivalent to calling the constructor.
   */
  public static Factory<SpringRestClientConfiguration> create(
      Provider<IConfigManager> configManagerProvider) {
    return new SpringRestClientConfiguration_Factory(configManagerProvider);
  }
}

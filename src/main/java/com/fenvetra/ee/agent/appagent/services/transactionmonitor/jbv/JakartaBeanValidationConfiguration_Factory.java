/*
 * Dagger Factory that creates a new JakartaBeanValidationConfiguration on each get, passing it the
 * IConfigManager from its provider. Each new instance registers itself with that manager in its
 * own constructor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jbv;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class JakartaBeanValidationConfiguration_Factory
    implements Factory<JakartaBeanValidationConfiguration> {
  private final Provider<IConfigManager> configManagerProvider;

  public JakartaBeanValidationConfiguration_Factory(Provider<IConfigManager> configManagerProvider) {
    // The null check is active only with -ea.
    assert configManagerProvider != null;
    this.configManagerProvider = configManagerProvider;
  }

  @Override
  public JakartaBeanValidationConfiguration get() {
    return new JakartaBeanValidationConfiguration(configManagerProvider.get());
  }

  public static Factory<JakartaBeanValidationConfiguration> create(
      Provider<IConfigManager> configManagerProvider) {
    return new JakartaBeanValidationConfiguration_Factory(configManagerProvider);
  }
}

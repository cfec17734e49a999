/*
 * Dagger factory for IgnoreNestedExceptionMessageConfig. Each get() takes a config manager from
 * the provider and builds a new instance, which registers itself as a listener, so any reuse of a
 * single instance happens outside this factory.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class IgnoreNestedExceptionMessageConfig_Factory implements Factory<IgnoreNestedExceptionMessageConfig> {
  private final Provider<IConfigManager> configManagerProvider;

  public IgnoreNestedExceptionMessageConfig_Factory(Provider<IConfigManager> configManagerProvider) {  
    // Only checked when the JVM runs with assertions enabled.
    assert configManagerProvider != null;
    this.configManagerProvider = configManagerProvider;
  }

  @Override
  public IgnoreNestedExceptionMessageConfig get() {  
    return new IgnoreNestedExceptionMessageConfig(configManagerProvider.get());
  }

  public static Factory<IgnoreNestedExceptionMessageConfig> create(Provider<IConfigManager> configManagerProvider) {      
    return new IgnoreNestedExceptionMessageConfig_Factory(configManagerProvider);
  }
}

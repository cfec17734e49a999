/*
 * Dagger Factory for FindEntryPointEventChannel: each get() builds a new channel from the
 * IConfigManager the provider currently returns, with no caching.
 */
package com.fenvetra.ee.agent.appagent.services.findentrypoint;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class FindEntryPointEventChannel_Factory implements Factory<FindEntryPointEventChannel> {
  private final Provider<IConfigManager> configManagerProvider;

  public FindEntryPointEventChannel_Factory(Provider<IConfigManager> configManagerProvider) {  
    // Checked only when the JVM runs with -ea.
    assert configManagerProvider != null;
    this.configManagerProvider = configManagerProvider;
  }

  @Override public FindEntryPointEventChannel get() {  
    return new FindEntryPointEventChannel(configManagerProvider.get());  
  }

  public static Factory<FindEntryPointEventChannel> create(Provider<IConfigManager> configManagerProvider) {  
    return new FindEntryPointEventChannel_Factory(configManagerProvider);
  }
}

/*
 * Dagger-style factory for the read-only marker. Each get call takes the config manager from the
 * provider at that moment and constructs a fresh marker, which registers itself as a listener.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ReadOnlyEnvironmentMarker_Factory implements Factory<ReadOnlyEnvironmentMarker> {
  private final Provider<IConfigManager> configManagerProvider;
  
  public ReadOnlyEnvironmentMarker_Factory(Provider<IConfigManager> configManagerProvider) {  
    // The null check runs only when the JVM has assertions enabled.
    assert configManagerProvider != null;
    this.configManagerProvider = configManagerProvider;
  }

  @Override
  public ReadOnlyEnvironmentMarker get() {    
    // Every call builds a new marker, so each call also adds another listener registration with
    // the config manager.
    return new ReadOnlyEnvironmentMarker(configManagerProvider.get());
  }

  public static Factory<ReadOnlyEnvironmentMarker> create(Provider<IConfigManager> configManagerProvider) {    
    return new ReadOnlyEnvironmentMarker_Factory(configManagerProvider);
  }
}

/*
 * Dagger Factory for FindEntryPointConfiguration. Each get() takes the current instances from the
 * three providers and calls the constructor, so the factory caches nothing and every call builds a
 * new object, which registers itself with the config manager again.
 */
package com.fenvetra.ee.agent.appagent.services.findentrypoint;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.configuration.spi.IAgentSchedulerManager;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class FindEntryPointConfiguration_Factory implements Factory<FindEntryPointConfiguration> {
  private final Provider<IConfigManager> configManagerProvider;
  private final Provider<IAgentSchedulerManager> agentSchedulerManagerProvider;
  private final Provider<FindEntryPointScheduler> findEntryPointSchedulerProvider;

  public FindEntryPointConfiguration_Factory(Provider<IConfigManager> configManagerProvider, Provider<IAgentSchedulerManager> agentSchedulerManagerProvider, Provider<FindEntryPointScheduler> findEntryPointSchedulerProvider) {  
    // These asserts run only when the JVM has assertions enabled (-ea); otherwise a null provider
    // fails later, on the first get().
    assert configManagerProvider != null;
    this.configManagerProvider = configManagerProvider;
    assert agentSchedulerManagerProvider != null;
    this.agentSchedulerManagerProvider = agentSchedulerManagerProvider;
    assert findEntryPointSchedulerProvider != null;
    this.findEntryPointSchedulerProvider = findEntryPointSchedulerProvider;
  }

  @Override public FindEntryPointConfiguration get() {  
    return new FindEntryPointConfiguration(configManagerProvider.get(), agentSchedulerManagerProvider.get(), findEntryPointSchedulerProvider.get());  
  }

  /**
   * Static helper with the same effect as the constructor, typed as the Factory interface.
   */
  public static Factory<FindEntryPointConfiguration> create(Provider<IConfigManager> configManagerProvider, Provider<IAgentSchedulerManager> agentSchedulerManagerProvider, Provider<FindEntryPointScheduler> findEntryPointSchedulerProvider) {  
    return new FindEntryPointConfiguration_Factory(configManagerProvider, agentSchedulerManagerProvider, findEntryPointSchedulerProvider);
  }
}

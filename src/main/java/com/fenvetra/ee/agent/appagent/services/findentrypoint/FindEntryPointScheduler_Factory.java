/*
 * Dagger Factory for FindEntryPointScheduler. get() passes the current scheduler manager and event
 * channel from the two providers to the constructor. Each call therefore builds a new scheduler
 * with its own scheduledTaskFuture. The event channel it gets is whatever the channel provider
 * returns at that moment.
 */
package com.fenvetra.ee.agent.appagent.services.findentrypoint;

import com.fenvetra.ee.agent.configuration.spi.IAgentSchedulerManager;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class FindEntryPointScheduler_Factory implements Factory<FindEntryPointScheduler> {
  private final Provider<IAgentSchedulerManager> agentSchedulerManagerProvider;
  private final Provider<FindEntryPointEventChannel> findEntryPointEventChannelProvider;

  /**
   * The asserts only take effect with -ea; without it, a null provider fails on the first get().
   */
  public FindEntryPointScheduler_Factory(Provider<IAgentSchedulerManager> agentSchedulerManagerProvider, Provider<FindEntryPointEventChannel> findEntryPointEventChannelProvider) {  
    assert agentSchedulerManagerProvider != null;
    this.agentSchedulerManagerProvider = agentSchedulerManagerProvider;
    assert findEntryPointEventChannelProvider != null;
    this.findEntryPointEventChannelProvider = findEntryPointEventChannelProvider;
  }

  @Override public FindEntryPointScheduler get() {  
    return new FindEntryPointScheduler(agentSchedulerManagerProvider.get(), findEntryPointEventChannelProvider.get());  
  }

  /**
   * Static helper equivalent to the constructor, typed as the Factory interface.
   */
  public static Factory<FindEntryPointScheduler> create(Provider<IAgentSchedulerManager> agentSchedulerManagerProvider, Provider<FindEntryPointEventChannel> findEntryPointEventChannelProvider) {  
    return new FindEntryPointScheduler_Factory(agentSchedulerManagerProvider, findEntryPointEventChannelProvider);
  }
}

/*
 * Supplies AgentEventChannel instances to Dagger. Each get() pulls a scheduler manager from the
 * provider and builds a new channel, whose constructor at once resets its message pool and
 * schedules its next reset.
 */
package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.configuration.spi.IAgentSchedulerManager;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class AgentEventChannel_Factory implements Factory<AgentEventChannel> {
  private final Provider<IAgentSchedulerManager> schedulerManagerProvider;

  public AgentEventChannel_Factory(Provider<IAgentSchedulerManager> schedulerManagerProvider) {
    // This check runs only when JVM assertions are enabled.
    assert schedulerManagerProvider != null;
    this.schedulerManagerProvider = schedulerManagerProvider;
  }

  @Override
  public AgentEventChannel get() {
    return new AgentEventChannel(schedulerManagerProvider.get());
  }

  public static Factory<AgentEventChannel> create(
      Provider<IAgentSchedulerManager> schedulerManagerProvider) {
    return new AgentEventChannel_Factory(schedulerManagerProvider);
  }
}

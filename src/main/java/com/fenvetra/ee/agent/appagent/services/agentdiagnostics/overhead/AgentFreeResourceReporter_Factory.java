/*
 * Dagger factory that builds an AgentFreeResourceReporter from one IConfigManager and one
 * IAgentSchedulerManager, taken from its providers on each get call; the static create method
 * wraps the two providers in a new factory.
 */
package com.fenvetra.ee.agent.appagent.services.agentdiagnostics.overhead;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.configuration.spi.IAgentSchedulerManager;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class AgentFreeResourceReporter_Factory implements Factory<AgentFreeResourceReporter> {
  private final Provider<IConfigManager> configManagerProvider;
  private final Provider<IAgentSchedulerManager> agentSchedulerManagerProvider;

  public AgentFreeResourceReporter_Factory(
      Provider<IConfigManager> configManagerProvider, Provider<IAgentSchedulerManager> agentSchedulerManagerProvider) {
    // These null checks run only when JVM assertions are enabled.
    assert configManagerProvider != null;
    this.configManagerProvider = configManagerProvider;
    assert agentSchedulerManagerProvider != null;
    this.agentSchedulerManagerProvider = agentSchedulerManagerProvider;
  }

  @Override
  public AgentFreeResourceReporter get() {
    // Each call constructs a new reporter, and that constructor registers the new instance with
    // the config manager again.
    return new AgentFreeResourceReporter(configManagerProvider.get(), agentSchedulerManagerProvider.get());
  }

  public static Factory<AgentFreeResourceReporter> create(
      Provider<IConfigManager> configManagerProvider, Provider<IAgentSchedulerManager> agentSchedulerManagerProvider) {
    return new AgentFreeResourceReporter_Factory(configManagerProvider, agentSchedulerManagerProvider);
  }
}

/*
 * Builds a ServiceEndpointRegistry from four providers supplied at construction, one for each
 * constructor argument of the registry. get() pulls a fresh value from each provider and
 * constructs a new registry on every call; no instance is cached here. create() is a static
 * shortcut that returns the same kind of factory the constructor builds.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints;

import com.fenvetra.ee.agent.appagent.kernel.AgentEventChannel;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.configuration.spi.IAgentSchedulerManager;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ServiceEndpointRegistry_Factory implements Factory<ServiceEndpointRegistry> {
  private final Provider<ServiceEndPointADDRegistrar> addRegistrarProvider;
  private final Provider<IConfigManager> configManagerProvider;
  private final Provider<AgentEventChannel> agentEventChannelProvider;
  private final Provider<IAgentSchedulerManager> schedulerManagerProvider;

  public ServiceEndpointRegistry_Factory(
      Provider<ServiceEndPointADDRegistrar> addRegistrarProvider,
      Provider<IConfigManager> configManagerProvider,
      Provider<AgentEventChannel> agentEventChannelProvider,
      Provider<IAgentSchedulerManager> schedulerManagerProvider) {
    // These null checks run only when the JVM has assertions enabled.
    assert addRegistrarProvider != null;
    this.addRegistrarProvider = addRegistrarProvider;
    assert configManagerProvider != null;
    this.configManagerProvider = configManagerProvider;
    assert agentEventChannelProvider != null;
    this.agentEventChannelProvider = agentEventChannelProvider;
    assert schedulerManagerProvider != null;
    this.schedulerManagerProvider = schedulerManagerProvider;
  }

  @Override
  public ServiceEndpointRegistry get() {
    // Each call constructs a new registry, which registers itself with the config manager it
    // receives.
    return new ServiceEndpointRegistry(
        addRegistrarProvider.get(),
        configManagerProvider.get(),
        agentEventChannelProvider.get(),
        schedulerManagerProvider.get());
  }

  /**
   * Equivalent to calling the constructor with the same four providers, typed as the Factory
   * interface.
   */
  public static Factory<ServiceEndpointRegistry> create(
      Provider<ServiceEndPointADDRegistrar> addRegistrarProvider,
      Provider<IConfigManager> configManagerProvider,
      Provider<AgentEventChannel> agentEventChannelProvider,
      Provider<IAgentSchedulerManager> schedulerManagerProvider) {
    return new ServiceEndpointRegistry_Factory(
        addRegistrarProvider,
        configManagerProvider,
        agentEventChannelProvider,
        schedulerManagerProvider);
  }
}

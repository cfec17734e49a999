/*
 * Dagger factory for AgentErrorProcessor. Each get call builds the processor from four provider
 * values and then runs the members injector on that new instance before returning it.
 */
package com.fenvetra.ee.agent.appagent.services.agentdiagnostics.safety;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.add.ADDRegistrationChannel;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.ErrorProcessor;
import com.fenvetra.ee.agent.configuration.spi.IAgentSchedulerManager;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class AgentErrorProcessor_Factory implements Factory<AgentErrorProcessor> {
  /**
   * Applied after construction, so any member injection works on a fully built processor.
   */
  private final MembersInjector<AgentErrorProcessor> agentErrorProcessorMembersInjector;
  private final Provider<IConfigManager> configManagerProvider;
  private final Provider<ErrorProcessor> errorProcessorProvider;
  private final Provider<IAgentSchedulerManager> schedulerProvider;
  private final Provider<ADDRegistrationChannel> registrationChannelProvider;

  public AgentErrorProcessor_Factory(
      MembersInjector<AgentErrorProcessor> agentErrorProcessorMembersInjector,
      Provider<IConfigManager> configManagerProvider,
      Provider<ErrorProcessor> errorProcessorProvider,
      Provider<IAgentSchedulerManager> schedulerProvider,
      Provider<ADDRegistrationChannel> registrationChannelProvider) {
    // These null checks run only when JVM assertions are enabled.
    assert agentErrorProcessorMembersInjector != null;
    this.agentErrorProcessorMembersInjector = agentErrorProcessorMembersInjector;
    assert configManagerProvider != null;
    this.configManagerProvider = configManagerProvider;
    assert errorProcessorProvider != null;
    this.errorProcessorProvider = errorProcessorProvider;
    assert schedulerProvider != null;
    this.schedulerProvider = schedulerProvider;
    assert registrationChannelProvider != null;
    this.registrationChannelProvider = registrationChannelProvider;
  }

  @Override
  public AgentErrorProcessor get() {
    // Each call builds a new processor, and each such constructor again initializes the shared
    // error-safety configuration and the mediator and sets the static initialized flag.
    return MembersInjectors.injectMembers(
        agentErrorProcessorMembersInjector,
        new AgentErrorProcessor(
            configManagerProvider.get(),
            errorProcessorProvider.get(),
            schedulerProvider.get(),
            registrationChannelProvider.get()));
  }

  /**
   * Static entry point that wraps the members injector and the four providers in a new factory
   * without calling any of them.
   */
  public static Factory<AgentErrorProcessor> create(
      MembersInjector<AgentErrorProcessor> agentErrorProcessorMembersInjector,
      Provider<IConfigManager> configManagerProvider,
      Provider<ErrorProcessor> errorProcessorProvider,
      Provider<IAgentSchedulerManager> schedulerProvider,
      Provider<ADDRegistrationChannel> registrationChannelProvider) {
    return new AgentErrorProcessor_Factory(
        agentErrorProcessorMembersInjector,
        configManagerProvider,
        errorProcessorProvider,
        schedulerProvider,
        registrationChannelProvider);
  }
}

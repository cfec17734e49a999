/*
 * Supplies ExitCallRegistry instances to the Dagger graph. The four providers are stored at
 * construction, and each get() call pulls one value from every provider and passes them to a new
 * ExitCallRegistry. The static create method builds the same factory but exposes only the Factory
 * interface.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall;

import com.fenvetra.ee.agent.appagent.kernel.AgentEventChannel;
import com.fenvetra.ee.agent.appagent.kernel.controller.events.EventHandler;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.BTOverflowCounter;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ExitCallRegistry_Factory implements Factory<ExitCallRegistry> {
  private final Provider<EventHandler> eventHandlerProvider;
  private final Provider<AgentEventChannel> agentEventChannelProvider;
  private final Provider<IConfigManager> configManagerProvider;
  private final Provider<BTOverflowCounter> btOverflowCounterProvider;

  public ExitCallRegistry_Factory(Provider<EventHandler> eventHandlerProvider,
      Provider<AgentEventChannel> agentEventChannelProvider,
      Provider<IConfigManager> configManagerProvider,
      Provider<BTOverflowCounter> btOverflowCounterProvider) {
    // These asserts run only when the JVM has assertions enabled; without them a null provider is
    // stored and the NullPointerException surfaces at the first get().
    assert eventHandlerProvider != null;
    this.eventHandlerProvider = eventHandlerProvider;
    assert agentEventChannelProvider != null;
    this.agentEventChannelProvider = agentEventChannelProvider;
    assert configManagerProvider != null;
    this.configManagerProvider = configManagerProvider;
    assert btOverflowCounterProvider != null;
    this.btOverflowCounterProvider = btOverflowCounterProvider;
  }

  @Override
  public ExitCallRegistry get() {
    // Each call creates a new registry, so whether its dependencies are shared depends on how each
    // provider is scoped. The argument order must match the ExitCallRegistry constructor.
    return new ExitCallRegistry(eventHandlerProvider.get(), agentEventChannelProvider.get(), configManagerProvider.get(), btOverflowCounterProvider.get());
  }

  /**
   * Equivalent to calling the constructor directly.
   */
  public static Factory<ExitCallRegistry> create(Provider<EventHandler> eventHandlerProvider,
      Provider<AgentEventChannel> agentEventChannelProvider,
      Provider<IConfigManager> configManagerProvider,
      Provider<BTOverflowCounter> btOverflowCounterProvider) {
    return new ExitCallRegistry_Factory(eventHandlerProvider, agentEventChannelProvider, configManagerProvider, btOverflowCounterProvider);
  }
}

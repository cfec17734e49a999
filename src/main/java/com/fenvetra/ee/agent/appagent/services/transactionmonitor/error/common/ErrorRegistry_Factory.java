/*
 * Dagger factory for ErrorRegistry. It stores one Provider per constructor dependency, and on each
 * get() pulls a value from each provider and builds a new registry. The
 * TransactionMonitoringService provider is wrapped in DoubleCheck.lazy, so the service is obtained
 * on the registry's first tms.get() rather than during construction, and is then cached. create is
 * a static entry point that only wraps the constructor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.services.agentdiagnostics.safety.AgentErrorProcessor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.configuration.spi.IAgentSchedulerManager;

import dagger.internal.DoubleCheck;
import dagger.internal.Factory;

import javax.inject.Provider;

public final class ErrorRegistry_Factory implements Factory<ErrorRegistry> {
  private final Provider<IConfigManager> configManagerProvider;

  private final Provider<IAgentSchedulerManager> schedulerManagerProvider;

  private final Provider<ErrorProcessor> errorProcessorProvider;

  private final Provider<AgentErrorProcessor> agentErrorProcessorProvider;

  private final Provider<LoggerMessageProcessor> loggerMessageProcessorProvider;

  private final Provider<TransactionMonitoringService> tmsProvider;

  public ErrorRegistry_Factory(
      Provider<IConfigManager> configManagerProvider,
      Provider<IAgentSchedulerManager> schedulerManagerProvider,
      Provider<ErrorProcessor> errorProcessorProvider,
      Provider<AgentErrorProcessor> agentErrorProcessorProvider,
      Provider<LoggerMessageProcessor> loggerMessageProcessorProvider,
      Provider<TransactionMonitoringService> tmsProvider) {
    // These asserts run only when assertions are enabled; otherwise a null provider fails later,
    // inside get().
    assert configManagerProvider != null;
    this.configManagerProvider = configManagerProvider;
    assert schedulerManagerProvider != null;
    this.schedulerManagerProvider = schedulerManagerProvider;
    assert errorProcessorProvider != null;
    this.errorProcessorProvider = errorProcessorProvider;
    assert agentErrorProcessorProvider != null;
    this.agentErrorProcessorProvider = agentErrorProcessorProvider;
    assert loggerMessageProcessorProvider != null;
    this.loggerMessageProcessorProvider = loggerMessageProcessorProvider;
    assert tmsProvider != null;
    this.tmsProvider = tmsProvider;
  }

  @Override
  public ErrorRegistry get() {    
    // Builds a new registry, and with it a new pair of scheduled tasks, on every call; this
    // factory does no caching of its own.
    return new ErrorRegistry(
        configManagerProvider.get(),
        schedulerManagerProvider.get(),
        errorProcessorProvider.get(),
        agentErrorProcessorProvider.get(),
        loggerMessageProcessorProvider.get(),
        DoubleCheck.lazy(tmsProvider));
  }

  public static Factory<ErrorRegistry> create(
      Provider<IConfigManager> configManagerProvider,
      Provider<IAgentSchedulerManager> schedulerManagerProvider,
      Provider<ErrorProcessor> errorProcessorProvider,
      Provider<AgentErrorProcessor> agentErrorProcessorProvider,
      Provider<LoggerMessageProcessor> loggerMessageProcessorProvider,
      Provider<TransactionMonitoringService> tmsProvider) {  
    return new ErrorRegistry_Factory(
        configManagerProvider,
        schedulerManagerProvider,
        errorProcessorProvider,
        agentErrorProcessorProvider,
        loggerMessageProcessorProvider,
        tmsProvider);
  }
};

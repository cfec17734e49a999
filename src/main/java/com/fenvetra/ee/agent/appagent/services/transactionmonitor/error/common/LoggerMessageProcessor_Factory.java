/*
 * Dagger factory that builds LoggerMessageProcessor from three providers: the registration
 * channel, the error processor and the scheduler manager. Each call to get() pulls a fresh value
 * from every provider and constructs a new processor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.add.ADDRegistrationChannel;
import com.fenvetra.ee.agent.configuration.spi.IAgentSchedulerManager;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class LoggerMessageProcessor_Factory implements Factory<LoggerMessageProcessor> {
  private final Provider<ADDRegistrationChannel> addRegistrationChannelProvider;
  private final Provider<ErrorProcessor> errorProcessorProvider;
  private final Provider<IAgentSchedulerManager> schedulerManagerProvider;

  public LoggerMessageProcessor_Factory(Provider<ADDRegistrationChannel> addRegistrationChannelProvider, Provider<ErrorProcessor> errorProcessorProvider, Provider<IAgentSchedulerManager> schedulerManagerProvider) {  
    // These null checks run only when the JVM has assertions enabled; otherwise a null provider
    // fails later, inside get().
    assert addRegistrationChannelProvider != null;
    this.addRegistrationChannelProvider = addRegistrationChannelProvider;
    assert errorProcessorProvider != null;
    this.errorProcessorProvider = errorProcessorProvider;
    assert schedulerManagerProvider != null;
    this.schedulerManagerProvider = schedulerManagerProvider;
  }

  @Override
  public LoggerMessageProcessor get() {  
    // Each processor schedules its own five-second task in its constructor, so every call here
    // starts another periodic task on the global scheduler.
    return new LoggerMessageProcessor(
        addRegistrationChannelProvider.get(), errorProcessorProvider.get(), schedulerManagerProvider.get());
  }

  /**
   * Static entry point that wraps the three providers in a new factory without calling any of them
   * yet.
   */
  public static Factory<LoggerMessageProcessor> create(Provider<ADDRegistrationChannel> addRegistrationChannelProvider, Provider<ErrorProcessor> errorProcessorProvider, Provider<IAgentSchedulerManager> schedulerManagerProvider) {      
    return new LoggerMessageProcessor_Factory(addRegistrationChannelProvider, errorProcessorProvider, schedulerManagerProvider);
  }
}

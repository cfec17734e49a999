/*
 * Builds EnrichedLogGuidInjectionReflector instances for Dagger, and asks the scheduler manager
 * provider for its value only when an instance is requested, not when the factory itself is
 * created.
 */
package com.fenvetra.ee.agent.appagent.services.logmonitoring.guidmonitor;

import com.fenvetra.ee.agent.configuration.spi.IAgentSchedulerManager;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class EnrichedLogGuidInjectionReflector_Factory implements Factory<EnrichedLogGuidInjectionReflector> {
  private final Provider<IAgentSchedulerManager> schedulerManagerProvider;

  public EnrichedLogGuidInjectionReflector_Factory(Provider<IAgentSchedulerManager> schedulerManagerProvider) {  
    assert schedulerManagerProvider != null;
    this.schedulerManagerProvider = schedulerManagerProvider;
  }

  @Override
  public EnrichedLogGuidInjectionReflector get() {  
    // Each call asks the provider again and constructs a new reflector; this method keeps no
    // cached instance of its own.
    return new EnrichedLogGuidInjectionReflector(schedulerManagerProvider.get());
  }

  public static Factory<EnrichedLogGuidInjectionReflector> create(Provider<IAgentSchedulerManager> schedulerManagerProvider) {  
    return new EnrichedLogGuidInjectionReflector_Factory(schedulerManagerProvider);
  }
}

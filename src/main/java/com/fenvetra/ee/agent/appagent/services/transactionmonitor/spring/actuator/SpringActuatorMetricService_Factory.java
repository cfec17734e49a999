/*
 * Dagger factory that builds a new SpringActuatorMetricService on each get(), passing the
 * scheduler manager and the request task from its two providers. The service itself takes the
 * global scheduler from the manager in its constructor. The null checks are asserts, active only
 * when assertions are enabled, and create() is a static shortcut for the constructor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.spring.actuator;

import com.fenvetra.ee.agent.configuration.spi.IAgentSchedulerManager;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class SpringActuatorMetricService_Factory implements Factory<SpringActuatorMetricService> {
  private final Provider<IAgentSchedulerManager> agentSchedulerManagerProvider;
  private final Provider<SpringActuatorRequestTask> springActuatorRequestTaskProvider;

  public SpringActuatorMetricService_Factory(Provider<IAgentSchedulerManager> agentSchedulerManagerProvider, Provider<SpringActuatorRequestTask> springActuatorRequestTaskProvider) {  
    assert agentSchedulerManagerProvider != null;
    this.agentSchedulerManagerProvider = agentSchedulerManagerProvider;
    assert springActuatorRequestTaskProvider != null;
    this.springActuatorRequestTaskProvider = springActuatorRequestTaskProvider;
  }

  @Override
  public SpringActuatorMetricService get() {  
    // Both providers are queried on every call, so each service receives whatever instances they
    // return at that moment.
    return new SpringActuatorMetricService(agentSchedulerManagerProvider.get(), springActuatorRequestTaskProvider.get());
  }

  public static Factory<SpringActuatorMetricService> create(Provider<IAgentSchedulerManager> agentSchedulerManagerProvider, Provider<SpringActuatorRequestTask> springActuatorRequestTaskProvider) {  
    return new SpringActuatorMetricService_Factory(agentSchedulerManagerProvider, springActuatorRequestTaskProvider);
  }
}

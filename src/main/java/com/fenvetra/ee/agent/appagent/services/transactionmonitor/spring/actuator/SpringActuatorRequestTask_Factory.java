/*
 * Creates a new SpringActuatorRequestTask on every get call by pulling a metric reporter and a
 * configuration from the two injected providers.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.spring.actuator;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class SpringActuatorRequestTask_Factory implements Factory<SpringActuatorRequestTask> {
  private final Provider<SpringActuatorMetricReporter> springActuatorMetricReporterProvider;

  private final Provider<SpringActuatorConfiguration> springActuatorConfigurationProvider;

  public SpringActuatorRequestTask_Factory(
      Provider<SpringActuatorMetricReporter> springActuatorMetricReporterProvider,
      Provider<SpringActuatorConfiguration> springActuatorConfigurationProvider) {
    // These null checks only take effect when assertions are enabled with -ea.
    assert springActuatorMetricReporterProvider != null;
    this.springActuatorMetricReporterProvider = springActuatorMetricReporterProvider;
    assert springActuatorConfigurationProvider != null;
    this.springActuatorConfigurationProvider = springActuatorConfigurationProvider;
  }

  @Override
  public SpringActuatorRequestTask get() {
    // Each call asks both providers again; whether the reporter and configuration are shared
    // across tasks depends on those providers.
    return new SpringActuatorRequestTask(
        springActuatorMetricReporterProvider.get(), springActuatorConfigurationProvider.get());
  }

  /**
   * Static entry point that wraps the two providers in a new factory.
   */
  public static Factory<SpringActuatorRequestTask> create(
      Provider<SpringActuatorMetricReporter> springActuatorMetricReporterProvider,
      Provider<SpringActuatorConfiguration> springActuatorConfigurationProvider) {
    return new SpringActuatorRequestTask_Factory(
        springActuatorMetricReporterProvider, springActuatorConfigurationProvider);
  }
}

/*
 * Dagger factory that builds a new SpringActuatorMetricReporter on each get(), using the metric
 * handler taken from its provider. The non-null check on the provider is an assert, so it runs
 * only when assertions are enabled. create() is a static shortcut for the constructor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.spring.actuator;

import com.fenvetra.ee.agent.appagent.kernel.nonboot.spi.IMetricHandler;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class SpringActuatorMetricReporter_Factory implements Factory<SpringActuatorMetricReporter> {
  private final Provider<IMetricHandler> metricHandlerProvider;

  public SpringActuatorMetricReporter_Factory(Provider<IMetricHandler> metricHandlerProvider) {  
    assert metricHandlerProvider != null;
    this.metricHandlerProvider = metricHandlerProvider;
  }

  @Override
  public SpringActuatorMetricReporter get() {  
    return new SpringActuatorMetricReporter(metricHandlerProvider.get());
  }

  public static Factory<SpringActuatorMetricReporter> create(Provider<IMetricHandler> metricHandlerProvider) {  
    return new SpringActuatorMetricReporter_Factory(metricHandlerProvider);
  }
}

/*
 * Dagger factory that builds a SpringActuatorConfigurationListener from four providers. The
 * constructor keeps each provider and asserts it is non-null, which is checked only when Java
 * assertions are enabled. get() pulls one instance from each provider and calls the listener's
 * constructor, which also registers the new listener with the config manager. This class creates a
 * new listener on every call; any sharing depends on how the factory is wired.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.spring.actuator;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class SpringActuatorConfigurationListener_Factory implements Factory<SpringActuatorConfigurationListener> {
  private final Provider<IConfigManager> configManagerProvider;
  private final Provider<SpringActuatorMetricService> springActuatorMetricServiceProvider;
  private final Provider<SpringActuatorRequestTask> springActuatorRequestTaskProvider;
  private final Provider<SpringActuatorConfiguration> springActuatorConfigurationProvider;

  public SpringActuatorConfigurationListener_Factory(Provider<IConfigManager> configManagerProvider, Provider<SpringActuatorMetricService> springActuatorMetricServiceProvider, Provider<SpringActuatorRequestTask> springActuatorRequestTaskProvider, Provider<SpringActuatorConfiguration> springActuatorConfigurationProvider) {  
    // With assertions off, a null provider is stored as is and fails only when get() dereferences
    // it.
    assert configManagerProvider != null;
    this.configManagerProvider = configManagerProvider;
    assert springActuatorMetricServiceProvider != null;
    this.springActuatorMetricServiceProvider = springActuatorMetricServiceProvider;
    assert springActuatorRequestTaskProvider != null;
    this.springActuatorRequestTaskProvider = springActuatorRequestTaskProvider;
    assert springActuatorConfigurationProvider != null;
    this.springActuatorConfigurationProvider = springActuatorConfigurationProvider;
  }

  @Override
  public SpringActuatorConfigurationListener get() {  
    // Each call constructs a new listener, and that constructor registers it, so repeated calls
    // would register several listeners.
    return new SpringActuatorConfigurationListener(configManagerProvider.get(), springActuatorMetricServiceProvider.get(), springActuatorRequestTaskProvider.get(), springActuatorConfigurationProvider.get());
  }

  /**
   * Static entry point that does the same as the constructor.
   */
  public static Factory<SpringActuatorConfigurationListener> create(Provider<IConfigManager> configManagerProvider, Provider<SpringActuatorMetricService> springActuatorMetricServiceProvider, Provider<SpringActuatorRequestTask> springActuatorRequestTaskProvider, Provider<SpringActuatorConfiguration> springActuatorConfigurationProvider) {  
    return new SpringActuatorConfigurationListener_Factory(configManagerProvider, springActuatorMetricServiceProvider, springActuatorRequestTaskProvider, springActuatorConfigurationProvider);
  }
}

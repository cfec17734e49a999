/*
 * Enum singleton factory: create() always returns INSTANCE, and each get() builds a new
 * SpringActuatorConfiguration, which reads the system properties again.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.spring.actuator;

import dagger.internal.Factory;

public enum SpringActuatorConfiguration_Factory implements Factory<SpringActuatorConfiguration> {
  INSTANCE;

  @Override
  public SpringActuatorConfiguration get() {  
    return new SpringActuatorConfiguration();
  }

  public static Factory<SpringActuatorConfiguration> create() {
    return INSTANCE;
  }
}

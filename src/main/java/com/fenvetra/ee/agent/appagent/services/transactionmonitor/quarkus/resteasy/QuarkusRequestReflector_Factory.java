/*
 * Hands out QuarkusRequestReflector objects through one enum constant; each get() call constructs
 * a new reflector.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.quarkus.resteasy;

import dagger.internal.Factory;

public enum QuarkusRequestReflector_Factory implements Factory<QuarkusRequestReflector> {
  INSTANCE;

  @Override
  public QuarkusRequestReflector get() {
    return new QuarkusRequestReflector();
  }

  public static Factory<QuarkusRequestReflector> create() {
    return INSTANCE;
  }
}

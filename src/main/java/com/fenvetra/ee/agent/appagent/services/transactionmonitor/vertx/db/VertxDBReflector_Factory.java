/*
 * Enum singleton factory for VertxDBReflector; create returns the shared INSTANCE, and every get()
 * constructs a new reflector.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.db;

import dagger.internal.Factory;

public enum VertxDBReflector_Factory implements Factory<VertxDBReflector> {
  INSTANCE;

  @Override
  public VertxDBReflector get() {  
    return new VertxDBReflector();
  }

  public static Factory<VertxDBReflector> create() {  
    return INSTANCE;
  }
}

/*
 * Single-constant enum factory: create always returns INSTANCE, and each get builds a new
 * JerseyClientReflector.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jerseyclient;

import dagger.internal.Factory;

public enum JerseyClientReflector_Factory implements Factory<JerseyClientReflector> {
  INSTANCE;

  @Override
  public JerseyClientReflector get() {  
    return new JerseyClientReflector();
  }

  public static Factory<JerseyClientReflector> create() {  
    return INSTANCE;
  }
}

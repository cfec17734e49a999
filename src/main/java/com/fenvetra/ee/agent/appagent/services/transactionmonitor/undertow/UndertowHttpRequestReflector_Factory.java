/*
 * Supplies UndertowHttpRequestReflector objects to Dagger through one enum constant, and each get
 * call builds a fresh reflector.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.undertow;

import dagger.internal.Factory;

public enum UndertowHttpRequestReflector_Factory implements Factory<UndertowHttpRequestReflector> {
  INSTANCE;

  @Override
  public UndertowHttpRequestReflector get() {
    return new UndertowHttpRequestReflector();
  }

  public static Factory<UndertowHttpRequestReflector> create() {
    return INSTANCE;
  }
}

/*
 * Supplies UndertowReflectorUtils to Dagger through one enum constant. create always returns that
 * constant, and get builds a new instance each time.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.undertow;

import dagger.internal.Factory;

public enum UndertowReflectorUtils_Factory implements Factory<UndertowReflectorUtils> {
  INSTANCE;

  @Override
  public UndertowReflectorUtils get() {
    return new UndertowReflectorUtils();
  }

  public static Factory<UndertowReflectorUtils> create() {
    return INSTANCE;
  }
}

/*
 * Dagger factory that hands out a new AkkaHttpReflectorUtils on each get() call through a single
 * enum instance.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.akkahttp;

import dagger.internal.Factory;

public enum AkkaHttpReflectorUtils_Factory implements Factory<AkkaHttpReflectorUtils> {
  INSTANCE;

  @Override
  public  AkkaHttpReflectorUtils get() {
    return new AkkaHttpReflectorUtils();
  }

  public static Factory<AkkaHttpReflectorUtils> create() {
    return INSTANCE;
  }
}

/*
 * One enum constant serves as the Dagger factory for Log4jReflectorUtils. Each get() builds a new
 * instance, since the class needs no dependencies.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.log;

import dagger.internal.Factory;

public enum Log4jReflectorUtils_Factory implements Factory<Log4jReflectorUtils> {
  INSTANCE;

  @Override
  public Log4jReflectorUtils get() {
    return new Log4jReflectorUtils();
  }

  public static Factory<Log4jReflectorUtils> create() {
    return INSTANCE;
  }
}

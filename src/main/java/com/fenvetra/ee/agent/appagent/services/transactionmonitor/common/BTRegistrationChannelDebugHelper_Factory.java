/*
 * Dagger factory held as a single enum constant whose get creates a new
 * BTRegistrationChannelDebugHelper on every call.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import dagger.internal.Factory;

public enum BTRegistrationChannelDebugHelper_Factory implements Factory<BTRegistrationChannelDebugHelper> {
  INSTANCE;

  @Override public BTRegistrationChannelDebugHelper get() {
    return new BTRegistrationChannelDebugHelper();
  }

  public static Factory<BTRegistrationChannelDebugHelper> create() {
    return INSTANCE;
  }
}

/*
 * Dagger factory for ADDSuccessfulPool that needs no inputs, so one enum constant serves as the
 * shared factory and each get() builds a new pool.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.add;

import dagger.internal.Factory;

public enum ADDSuccessfulPool_Factory implements Factory<ADDSuccessfulPool> {
  INSTANCE;

  @Override
  public ADDSuccessfulPool get() {
    return new ADDSuccessfulPool();
  }

  public static Factory<ADDSuccessfulPool> create() {
    return INSTANCE;
  }
}

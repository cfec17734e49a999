/*
 * Supplies LogRecordRuleApplier to Dagger. Each get() fetches the current IBCIEngineService from
 * the provider and constructs a new applier, which builds its own rule set.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.log;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class LogRecordRuleApplier_Factory implements Factory<LogRecordRuleApplier> {
  private final Provider<IBCIEngineService> ibciEngineServiceProvider;

  public LogRecordRuleApplier_Factory(Provider<IBCIEngineService> ibciEngineServiceProvider) {
    // This check runs only when JVM assertions are enabled.
    assert ibciEngineServiceProvider != null;
    this.ibciEngineServiceProvider = ibciEngineServiceProvider;
  }

  @Override
  public LogRecordRuleApplier get() {
    return new LogRecordRuleApplier(ibciEngineServiceProvider.get());
  }

  public static Factory<LogRecordRuleApplier> create(Provider<IBCIEngineService> ibciEngineServiceProvider) {
    return new LogRecordRuleApplier_Factory(ibciEngineServiceProvider);
  }
}

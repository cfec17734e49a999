/*
 * Supplies JakartaMessagingExitRuleApplier to the dependency injector. On each get() call it takes
 * the engine service and the exit rules from their providers and passes them straight to the
 * constructor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.jakarta;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class JakartaMessagingExitRuleApplier_Factory
    implements Factory<JakartaMessagingExitRuleApplier> {
  private final Provider<IBCIEngineService> ibciEngineServiceProvider;
  private final Provider<JakartaMessagingExitRules> jakartaMessagingExitRulesProvider;

  public JakartaMessagingExitRuleApplier_Factory(
      Provider<IBCIEngineService> ibciEngineServiceProvider,
      Provider<JakartaMessagingExitRules> jakartaMessagingExitRulesProvider) {
    // Checked only when assertions are enabled; otherwise a null provider fails later, in get().
    assert ibciEngineServiceProvider != null;
    this.ibciEngineServiceProvider = ibciEngineServiceProvider;
    assert jakartaMessagingExitRulesProvider != null;
    this.jakartaMessagingExitRulesProvider = jakartaMessagingExitRulesProvider;
  }

  @Override
  public JakartaMessagingExitRuleApplier get() {
    // Each call builds a new applier, and with it a new RuleSetApplier, from whatever the
    // providers return at that moment.
    return new JakartaMessagingExitRuleApplier(ibciEngineServiceProvider.get(), jakartaMessagingExitRulesProvider.get());
  }

  public static Factory<JakartaMessagingExitRuleApplier> create(
      Provider<IBCIEngineService> ibciEngineServiceProvider,
      Provider<JakartaMessagingExitRules> jakartaMessagingExitRulesProvider) {
    return new JakartaMessagingExitRuleApplier_Factory(ibciEngineServiceProvider, jakartaMessagingExitRulesProvider);
  }
}

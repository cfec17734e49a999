/*
 * Dagger factory for JakartaMessagingEntryRuleApplier. It keeps providers for the engine service
 * and the entry rules and resolves both only when get() is called, so each call builds a new
 * applier from whatever the providers return at that moment.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.jakarta;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class JakartaMessagingEntryRuleApplier_Factory
    implements Factory<JakartaMessagingEntryRuleApplier> {
  private final Provider<IBCIEngineService> ibciEngineServiceProvider;

  private final Provider<JakartaMessagingEntryRules> jakartaMessagingEntryRulesProvider;

  public JakartaMessagingEntryRuleApplier_Factory(
      Provider<IBCIEngineService> ibciEngineServiceProvider,
      Provider<JakartaMessagingEntryRules> jakartaMessagingEntryRulesProvider) {
    // These asserts run only with assertions enabled; without them a null provider is stored, and
    // the first get() then throws NullPointerException.
    assert ibciEngineServiceProvider != null;
    this.ibciEngineServiceProvider = ibciEngineServiceProvider;
    assert jakartaMessagingEntryRulesProvider != null;
    this.jakartaMessagingEntryRulesProvider = jakartaMessagingEntryRulesProvider;
  }

  @Override
  public JakartaMessagingEntryRuleApplier get() {
    // The argument order matches the applier's constructor: engine service first, then the rules.
    return new JakartaMessagingEntryRuleApplier(
        ibciEngineServiceProvider.get(),
        jakartaMessagingEntryRulesProvider.get());
  }

  public static Factory<JakartaMessagingEntryRuleApplier> create(
      Provider<IBCIEngineService> ibciEngineServiceProvider,
      Provider<JakartaMessagingEntryRules> jakartaMessagingEntryRulesProvider) {
    return new JakartaMessagingEntryRuleApplier_Factory(
        ibciEngineServiceProvider, jakartaMessagingEntryRulesProvider);
  }
}

/*
 * Dagger factory for JakartaMessagingErrorRuleApplier. It keeps providers for the engine service
 * and the error rules and resolves both only inside get(), so each call builds a new applier from
 * what the providers return at that moment.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.jakarta;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class JakartaMessagingErrorRuleApplier_Factory
    implements Factory<JakartaMessagingErrorRuleApplier> {
  private final Provider<IBCIEngineService> ibciEngineServiceProvider;

  private final Provider<JakartaMessagingErrorRules> jakartaMessagingErrorRulesProvider;

  public JakartaMessagingErrorRuleApplier_Factory(
      Provider<IBCIEngineService> ibciEngineServiceProvider,
      Provider<JakartaMessagingErrorRules> jakartaMessagingErrorRulesProvider) {
    // These asserts run only with assertions enabled; without them a null provider is stored, and
    // the first get() then throws NullPointerException.
    assert ibciEngineServiceProvider != null;
    this.ibciEngineServiceProvider = ibciEngineServiceProvider;
    assert jakartaMessagingErrorRulesProvider != null;
    this.jakartaMessagingErrorRulesProvider = jakartaMessagingErrorRulesProvider;
  }

  @Override
  public JakartaMessagingErrorRuleApplier get() {
    // The argument order matches the applier's constructor: engine service first, then the rules.
    return new JakartaMessagingErrorRuleApplier(
        ibciEngineServiceProvider.get(),
        jakartaMessagingErrorRulesProvider.get());
  }

  public static Factory<JakartaMessagingErrorRuleApplier> create(
      Provider<IBCIEngineService> ibciEngineServiceProvider,
      Provider<JakartaMessagingErrorRules> jakartaMessagingErrorRulesProvider) {
    return new JakartaMessagingErrorRuleApplier_Factory(
        ibciEngineServiceProvider, jakartaMessagingErrorRulesProvider);
  }
}

/*
 * Dagger factory for QuarkusRuleApplier. Each get resolves the bytecode engine service and the
 * configuration from their providers, runs the constructor, and then applies member injection
 * before returning the instance. The constructor links the new applier into the configuration, so
 * each call to get also replaces the applier that the configuration notifies.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.quarkus;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

/**
 * Factory for the {@link QuarkusRuleApplier} type.
 */
public final class QuarkusRuleApplier_Factory implements Factory<QuarkusRuleApplier> {
  private final MembersInjector<QuarkusRuleApplier> quarkusRuleApplierMembersInjector;
  private final Provider<IBCIEngineService> ibciEngineServiceProvider;
  private final Provider<QuarkusConfiguration> quarkusConfigurationProvider;

  public QuarkusRuleApplier_Factory(
      MembersInjector<QuarkusRuleApplier> quarkusRuleApplierMembersInjector,
      Provider<IBCIEngineService> ibciEngineServiceProvider,
      Provider<QuarkusConfiguration> quarkusConfigurationProvider) {
    // These null checks run only when assertions are enabled; a null provider otherwise fails in
    // get.
    assert quarkusRuleApplierMembersInjector != null;
    this.quarkusRuleApplierMembersInjector = quarkusRuleApplierMembersInjector;
    assert ibciEngineServiceProvider != null;
    this.ibciEngineServiceProvider = ibciEngineServiceProvider;
    assert quarkusConfigurationProvider != null;
    this.quarkusConfigurationProvider = quarkusConfigurationProvider;
  }

  @Override
  public QuarkusRuleApplier get() {
    // Member injection runs after the constructor has already linked the applier into the
    // configuration.
    return MembersInjectors.injectMembers(
        quarkusRuleApplierMembersInjector,
        new QuarkusRuleApplier(
            ibciEngineServiceProvider.get(),
            quarkusConfigurationProvider.get()));
  }

  public static Factory<QuarkusRuleApplier> create(
      MembersInjector<QuarkusRuleApplier> quarkusRuleApplierMembersInjector,
      Provider<IBCIEngineService> ibciEngineServiceProvider,
      Provider<QuarkusConfiguration> quarkusConfigurationProvider) {
    return new QuarkusRuleApplier_Factory(
        quarkusRuleApplierMembersInjector,
        ibciEngineServiceProvider,
        quarkusConfigurationProvider);
  }
}

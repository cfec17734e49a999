/*
 * A Dagger factory that builds a KafkaRuleApplier from two providers. It fetches the engine
 * service and the rule set applier factory afresh on each get() call.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.kafka;

import com.fenvetra.ee.agent.appagent.services.bciengine.ruleset.RuleSetApplierFactory;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class KafkaRuleApplier_Factory implements Factory<KafkaRuleApplier> {
  private final Provider<IBCIEngineService> bciEngineServiceProvider;
  private final Provider<RuleSetApplierFactory> ruleSetApplierFactoryProvider;

  public KafkaRuleApplier_Factory(
      Provider<IBCIEngineService> bciEngineServiceProvider,
      Provider<RuleSetApplierFactory> ruleSetApplierFactoryProvider) {
    // These null checks run only when JVM assertions are enabled; without them, a null provider
    // fails later inside get().
    assert bciEngineServiceProvider != null;
    this.bciEngineServiceProvider = bciEngineServiceProvider;
    assert ruleSetApplierFactoryProvider != null;
    this.ruleSetApplierFactoryProvider = ruleSetApplierFactoryProvider;
  }

  @Override
  public KafkaRuleApplier get() {
    // Each call builds a new applier, which creates two rule set appliers over the shared static
    // rule sets.
    return new KafkaRuleApplier(bciEngineServiceProvider.get(), ruleSetApplierFactoryProvider.get());
  }

  /**
   * A static creator equivalent to the constructor, returned under the Factory interface.
   */
  public static Factory<KafkaRuleApplier> create(
      Provider<IBCIEngineService> bciEngineServiceProvider,
      Provider<RuleSetApplierFactory> ruleSetApplierFactoryProvider) {
    return new KafkaRuleApplier_Factory(bciEngineServiceProvider, ruleSetApplierFactoryProvider);
  }
}

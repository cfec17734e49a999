/*
 * Supplies VertxMessageRuleApplier instances to the injection graph, pulling the BCI engine and
 * the exit-type configuration from their providers on each get call.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.message;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class VertxMessageRuleApplier_Factory implements Factory<VertxMessageRuleApplier> {
  private final Provider<IBCIEngineService> bciEngineProvider;

  private final Provider<VertxMessageExitTypeConfiguration> vertxMessageExitTypeConfigurationProvider;

  public VertxMessageRuleApplier_Factory(Provider<IBCIEngineService> bciEngineProvider, Provider<VertxMessageExitTypeConfiguration> vertxMessageExitTypeConfigurationProvider) {  
    // These asserts run only with assertions enabled; otherwise a null provider is stored and
    // fails later when get calls it.
    assert bciEngineProvider != null;
    this.bciEngineProvider = bciEngineProvider;
    assert vertxMessageExitTypeConfigurationProvider != null;
    this.vertxMessageExitTypeConfigurationProvider = vertxMessageExitTypeConfigurationProvider;
  }

  @Override 
  public VertxMessageRuleApplier get() {  
    // Builds a new applier on each call; because the constructor builds the rule set, the
    // configuration is read at this moment.
    return new VertxMessageRuleApplier(bciEngineProvider.get(), vertxMessageExitTypeConfigurationProvider.get());
  }

  public static Factory<VertxMessageRuleApplier> create(Provider<IBCIEngineService> bciEngineProvider, Provider<VertxMessageExitTypeConfiguration> vertxMessageExitTypeConfigurationProvider) {
    return new VertxMessageRuleApplier_Factory(bciEngineProvider, vertxMessageExitTypeConfigurationProvider);
  }
}

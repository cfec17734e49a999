/*
 * Dagger factory that builds a QuarkusResteasyRuleApplier from providers of the BCI engine service
 * and the Quarkus configuration.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.quarkus.resteasy;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class QuarkusResteasyRuleApplier_Factory implements Factory<QuarkusResteasyRuleApplier> {
  private final Provider<IBCIEngineService> ibciEngineServiceProvider;

  private final Provider<QuarkusResteasyConfiguration> quarkusConfigurationProvider;

  public QuarkusResteasyRuleApplier_Factory(Provider<IBCIEngineService> ibciEngineServiceProvider,
      Provider<QuarkusResteasyConfiguration> quarkusConfigurationProvider) {
    // These asserts reject null providers only when the JVM runs with assertions enabled;
    // otherwise a null provider fails later, in get().
    assert ibciEngineServiceProvider != null;
    this.ibciEngineServiceProvider = ibciEngineServiceProvider;
    assert quarkusConfigurationProvider != null;
    this.quarkusConfigurationProvider = quarkusConfigurationProvider;
  }

  @Override
  public QuarkusResteasyRuleApplier get() {
    return new QuarkusResteasyRuleApplier(ibciEngineServiceProvider.get(), quarkusConfigurationProvider.get());
  }

  /**
   * Static entry point, equivalent to calling the constructor.
   */
  public static Factory<QuarkusResteasyRuleApplier> create(Provider<IBCIEngineService> ibciEngineServiceProvider,
      Provider<QuarkusResteasyConfiguration> quarkusConfigurationProvider) {
    return new QuarkusResteasyRuleApplier_Factory(ibciEngineServiceProvider, quarkusConfigurationProvider);
  }
}

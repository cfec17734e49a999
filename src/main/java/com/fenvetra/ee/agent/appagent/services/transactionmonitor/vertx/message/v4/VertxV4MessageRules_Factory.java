/*
 * Dagger factory that builds a VertxV4MessageRules from a provider of the exit-type configuration;
 * each get() asks the provider for a configuration and constructs a fresh rules object, so any
 * reuse or scoping has to come from whoever holds this factory.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.message.v4;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.message.VertxMessageExitTypeConfiguration;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class VertxV4MessageRules_Factory implements Factory<VertxV4MessageRules> {
  private final Provider<VertxMessageExitTypeConfiguration>
      vertxMessageExitTypeConfigurationProvider;

  public VertxV4MessageRules_Factory(
          Provider<VertxMessageExitTypeConfiguration> vertxMessageExitTypeConfigurationProvider) {
    // The assert only runs when the JVM has assertions enabled; otherwise a null provider is
    // stored and fails later in get().
    assert vertxMessageExitTypeConfigurationProvider != null;
    this.vertxMessageExitTypeConfigurationProvider = vertxMessageExitTypeConfigurationProvider;
  }

  @Override
  public VertxV4MessageRules get() {
    return new VertxV4MessageRules(vertxMessageExitTypeConfigurationProvider.get());
  }

  public static Factory<VertxV4MessageRules> create(
      Provider<VertxMessageExitTypeConfiguration> vertxMessageExitTypeConfigurationProvider) {
    return new VertxV4MessageRules_Factory(vertxMessageExitTypeConfigurationProvider);
  }
}

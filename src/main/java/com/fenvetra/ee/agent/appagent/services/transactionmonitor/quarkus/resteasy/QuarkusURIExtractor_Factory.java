/*
 * Dagger factory that wraps the reflector supplied by its provider in a QuarkusURIExtractor,
 * producing a new instance on each get().
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.quarkus.resteasy;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class QuarkusURIExtractor_Factory implements Factory<QuarkusURIExtractor> {
  private final Provider<QuarkusRequestReflector> quarkusRequestReflectorProvider;

  public QuarkusURIExtractor_Factory(Provider<QuarkusRequestReflector> quarkusRequestReflectorProvider) {
    // Checked only when assertions are enabled; otherwise a null provider surfaces as a failure in
    // get().
    assert quarkusRequestReflectorProvider != null;
    this.quarkusRequestReflectorProvider = quarkusRequestReflectorProvider;
  }

  @Override
  public QuarkusURIExtractor get() {
    return new QuarkusURIExtractor(quarkusRequestReflectorProvider.get());
  }

  public static Factory<QuarkusURIExtractor> create(Provider<QuarkusRequestReflector> quarkusRequestReflectorProvider) {
    return new QuarkusURIExtractor_Factory(quarkusRequestReflectorProvider);
  }
}

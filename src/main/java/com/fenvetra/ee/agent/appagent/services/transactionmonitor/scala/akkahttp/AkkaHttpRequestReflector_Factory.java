/*
 * Dagger factory for AkkaHttpRequestReflector: create stores the utils provider, and each get()
 * builds a new reflector from whatever that provider returns at that moment.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.akkahttp;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class AkkaHttpRequestReflector_Factory implements Factory<AkkaHttpRequestReflector> {
  private final Provider<AkkaHttpReflectorUtils> akkaHttpReflectorUtilsProvider;

  public AkkaHttpRequestReflector_Factory(Provider<AkkaHttpReflectorUtils> akkaHttpReflectorUtilsProvider) {
    // Checked only when assertions are enabled; otherwise a null provider fails later, in get().
    assert akkaHttpReflectorUtilsProvider != null;
    this.akkaHttpReflectorUtilsProvider = akkaHttpReflectorUtilsProvider;
  }

  @Override
  public AkkaHttpRequestReflector get() {
    return new AkkaHttpRequestReflector(akkaHttpReflectorUtilsProvider.get());
  }

  public static Factory<AkkaHttpRequestReflector> create(Provider<AkkaHttpReflectorUtils> akkaHttpReflectorUtilsProvider) {
    return new AkkaHttpRequestReflector_Factory(akkaHttpReflectorUtilsProvider);
  }
}

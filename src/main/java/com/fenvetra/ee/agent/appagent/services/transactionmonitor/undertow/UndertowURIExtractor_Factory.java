/*
 * Dagger factory that creates a new UndertowURIExtractor on every get(), fetching its
 * UndertowReflectorUtils from the provider each time; create() is the static entry point that
 * wraps a provider.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.undertow;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class UndertowURIExtractor_Factory implements Factory<UndertowURIExtractor> {
  private final Provider<UndertowReflectorUtils> undertowReflectorUtilsProvider;

  public UndertowURIExtractor_Factory(Provider<UndertowReflectorUtils> undertowReflectorUtilsProvider) {
    // Checked only when assertions are enabled; otherwise a null provider is stored and fails with
    // a NullPointerException at get().
    assert undertowReflectorUtilsProvider != null;
    this.undertowReflectorUtilsProvider = undertowReflectorUtilsProvider;
  }

  @Override
  public UndertowURIExtractor get() {  
    return new UndertowURIExtractor(undertowReflectorUtilsProvider.get());
  }

  public static Factory<UndertowURIExtractor> create(Provider<UndertowReflectorUtils> undertowReflectorUtilsProvider) {  
    return new UndertowURIExtractor_Factory(undertowReflectorUtilsProvider);
  }
}

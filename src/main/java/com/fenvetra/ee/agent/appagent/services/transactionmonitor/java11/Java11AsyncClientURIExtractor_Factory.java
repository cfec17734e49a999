/*
 * Dagger factory that creates a new Java11AsyncClientURIExtractor on each get() call, using the
 * reflector utilities taken from the provider. There is no members injector.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.java11;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class Java11AsyncClientURIExtractor_Factory implements Factory<Java11AsyncClientURIExtractor> {
  private final Provider<Java11ClientReflectorUtils> java11ClientReflectorUtilsProvider;

  public Java11AsyncClientURIExtractor_Factory(
      Provider<Java11ClientReflectorUtils> java11ClientReflectorUtilsProvider) {
    // Enforced only when Java assertions are enabled.
    assert java11ClientReflectorUtilsProvider != null;
    this.java11ClientReflectorUtilsProvider = java11ClientReflectorUtilsProvider;
  }

  @Override
  public Java11AsyncClientURIExtractor get() {
    return new Java11AsyncClientURIExtractor(java11ClientReflectorUtilsProvider.get());
  }

  /**
   * Static equivalent of the constructor.
   */
  public static Factory<Java11AsyncClientURIExtractor> create(
      Provider<Java11ClientReflectorUtils> java11ClientReflectorUtilsProvider) {
    return new Java11AsyncClientURIExtractor_Factory(java11ClientReflectorUtilsProvider);
  }
}

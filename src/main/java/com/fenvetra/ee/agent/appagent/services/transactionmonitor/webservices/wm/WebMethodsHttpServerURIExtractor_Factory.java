/*
 * Dagger factory that builds a new WebMethodsHttpServerURIExtractor on every get(), fetching a
 * request reflector from the stored provider at that moment; create() is the static way to obtain
 * such a factory.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.wm;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class WebMethodsHttpServerURIExtractor_Factory implements Factory<WebMethodsHttpServerURIExtractor> {
  private final Provider<WebMethodsHttpRequestReflector> requestReflectorProvider;

  public WebMethodsHttpServerURIExtractor_Factory(
      Provider<WebMethodsHttpRequestReflector> requestReflectorProvider) {
    // Assertions run only with -ea, so without it a null provider is stored and fails later inside
    // get().
    assert requestReflectorProvider != null;
    this.requestReflectorProvider = requestReflectorProvider;
  }

  @Override
  public WebMethodsHttpServerURIExtractor get() {
    return new WebMethodsHttpServerURIExtractor(requestReflectorProvider.get());
  }

  public static Factory<WebMethodsHttpServerURIExtractor> create(
      Provider<WebMethodsHttpRequestReflector> requestReflectorProvider) {
    return new WebMethodsHttpServerURIExtractor_Factory(requestReflectorProvider);
  }
}

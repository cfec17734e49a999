/*
 * Dagger factory for UndertowHttpErrorCodeInterceptor that holds a members injector and providers
 * for the URI extractor and the error-code reporter. Each get call constructs a new interceptor
 * from those providers and applies member injection before returning it.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.undertow;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.HTTPErrorCodeReporter;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class UndertowHttpErrorCodeInterceptor_Factory
    implements Factory<UndertowHttpErrorCodeInterceptor> {
  private final MembersInjector<UndertowHttpErrorCodeInterceptor>
      undertowHttpErrorCodeInterceptorMembersInjector;

  /**
   * Supplies the Undertow URI extractor that is passed as the first constructor argument.
   */
  private final Provider<UndertowURIExtractor> uriExtractorProvider;

  private final Provider<HTTPErrorCodeReporter> httpErrorCodeReporterProvider;

  public UndertowHttpErrorCodeInterceptor_Factory(
      MembersInjector<UndertowHttpErrorCodeInterceptor>
          undertowHttpErrorCodeInterceptorMembersInjector,
      Provider<UndertowURIExtractor> uriExtractorProvider,
      Provider<HTTPErrorCodeReporter> httpErrorCodeReporterProvider) {
    // These null checks run only when JVM assertions are enabled; without them a null provider is
    // kept and fails at get.
    assert undertowHttpErrorCodeInterceptorMembersInjector != null;
    this.undertowHttpErrorCodeInterceptorMembersInjector =
        undertowHttpErrorCodeInterceptorMembersInjector;
    assert uriExtractorProvider != null;
    this.uriExtractorProvider = uriExtractorProvider;
    assert httpErrorCodeReporterProvider != null;
    this.httpErrorCodeReporterProvider = httpErrorCodeReporterProvider;
  }

  /**
   * Calls get on both providers in constructor order and constructs a new instance per call.
   */
  @Override
  public UndertowHttpErrorCodeInterceptor get() {
    return MembersInjectors.injectMembers(
        undertowHttpErrorCodeInterceptorMembersInjector,
        new UndertowHttpErrorCodeInterceptor(
            uriExtractorProvider.get(), httpErrorCodeReporterProvider.get()));
  }

  /**
   * Static entry point that forwards its arguments to the constructor unchanged.
   */
  public static Factory<UndertowHttpErrorCodeInterceptor> create(
      MembersInjector<UndertowHttpErrorCodeInterceptor>
          undertowHttpErrorCodeInterceptorMembersInjector,
      Provider<UndertowURIExtractor> uriExtractorProvider,
      Provider<HTTPErrorCodeReporter> httpErrorCodeReporterProvider) {
    return new UndertowHttpErrorCodeInterceptor_Factory(
        undertowHttpErrorCodeInterceptorMembersInjector,
        uriExtractorProvider,
        httpErrorCodeReporterProvider);
  }
}

/*
 * Builds WebMethodsHttpServerErrorCodeInterceptor instances for Dagger. It keeps a members
 * injector plus providers for the URI extractor, the error-code reporter and WebMethodsUtils. Each
 * get call builds a new interceptor from the providers' current values and then runs member
 * injection on it. The static create method forwards its arguments to the constructor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.wm;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.HTTPErrorCodeReporter;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class WebMethodsHttpServerErrorCodeInterceptor_Factory implements
    Factory<WebMethodsHttpServerErrorCodeInterceptor> {
  private final MembersInjector<WebMethodsHttpServerErrorCodeInterceptor>
      webMethodsHttpServerErrorCodeInterceptorMembersInjector;

  private final Provider<WebMethodsHttpServerURIExtractor> uriExtractorProvider;

  private final Provider<HTTPErrorCodeReporter> httpErrorCodeReporterProvider;

  private final Provider<WebMethodsUtils> reflectorUtilsProvider;

  public WebMethodsHttpServerErrorCodeInterceptor_Factory(
      MembersInjector<WebMethodsHttpServerErrorCodeInterceptor>
          webMethodsHttpServerErrorCodeInterceptorMembersInjector,
      Provider<WebMethodsHttpServerURIExtractor> uriExtractorProvider,
      Provider<HTTPErrorCodeReporter> httpErrorCodeReporterProvider,
      Provider<WebMethodsUtils> reflectorUtilsProvider) {
    // These null checks are assert statements, so they run only when assertions are enabled; a
    // null passed in otherwise fails later, in get.
    assert webMethodsHttpServerErrorCodeInterceptorMembersInjector != null;
    this.webMethodsHttpServerErrorCodeInterceptorMembersInjector =
        webMethodsHttpServerErrorCodeInterceptorMembersInjector;
    assert uriExtractorProvider != null;
    this.uriExtractorProvider = uriExtractorProvider;
    assert httpErrorCodeReporterProvider != null;
    this.httpErrorCodeReporterProvider = httpErrorCodeReporterProvider;
    assert reflectorUtilsProvider != null;
    this.reflectorUtilsProvider = reflectorUtilsProvider;
  }

  @Override
  public WebMethodsHttpServerErrorCodeInterceptor get() {
    // Each call constructs a new instance from fresh provider values, then applies member
    // injection before returning it.
    return MembersInjectors.injectMembers(
        webMethodsHttpServerErrorCodeInterceptorMembersInjector,
        new WebMethodsHttpServerErrorCodeInterceptor(
            uriExtractorProvider.get(),
            httpErrorCodeReporterProvider.get(),
            reflectorUtilsProvider.get()));
  }

  /**
   * Static entry point that wraps the given injector and providers in a new factory.
   */
  public static Factory<WebMethodsHttpServerErrorCodeInterceptor> create(
      MembersInjector<WebMethodsHttpServerErrorCodeInterceptor>
          webMethodsHttpServerErrorCodeInterceptorMembersInjector,
      Provider<WebMethodsHttpServerURIExtractor> uriExtractorProvider,
      Provider<HTTPErrorCodeReporter> httpErrorCodeReporterProvider,
      Provider<WebMethodsUtils> reflectorUtilsProvider) {
    return new WebMethodsHttpServerErrorCodeInterceptor_Factory(
        webMethodsHttpServerErrorCodeInterceptorMembersInjector,
        uriExtractorProvider,
        httpErrorCodeReporterProvider,
        reflectorUtilsProvider);
  }
}

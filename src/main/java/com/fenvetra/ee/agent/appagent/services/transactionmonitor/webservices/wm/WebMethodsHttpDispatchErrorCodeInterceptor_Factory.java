/*
 * Builds WebMethodsHttpDispatchErrorCodeInterceptor instances for Dagger. It holds one members
 * injector and four providers, one per constructor argument. Each get call asks every provider for
 * a value, constructs a new interceptor, and then passes it through the members injector before
 * returning it. The static create method obtains the factory by forwarding its arguments to the
 * constructor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.wm;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.HTTPErrorCodeReporter;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class WebMethodsHttpDispatchErrorCodeInterceptor_Factory implements Factory<WebMethodsHttpDispatchErrorCodeInterceptor> {
  private final MembersInjector<WebMethodsHttpDispatchErrorCodeInterceptor>
      webMethodsHttpDispatchErrorCodeInterceptorMembersInjector;

  private final Provider<WebMethodsHttpDispatchURIExtractor> uriExtractorProvider;

  private final Provider<HTTPErrorCodeReporter> httpErrorCodeReporterProvider;

  private final Provider<WebMethodsUtils> webMethodsUtilsProvider;

  private final Provider<WebMethodsConfiguration> webMethodsConfigurationProvider;

  public WebMethodsHttpDispatchErrorCodeInterceptor_Factory(
      MembersInjector<WebMethodsHttpDispatchErrorCodeInterceptor> webMethodsHttpDispatchErrorCodeInterceptorMembersInjector,
      Provider<WebMethodsHttpDispatchURIExtractor> uriExtractorProvider,
      Provider<HTTPErrorCodeReporter> httpErrorCodeReporterProvider,
      Provider<WebMethodsUtils> webMethodsUtilsProvider,
      Provider<WebMethodsConfiguration> webMethodsConfigurationProvider) {
    // The null checks are assert statements, so they run only when the JVM has assertions enabled.
    // Otherwise a null provider surfaces later, as a NullPointerException in get.
    assert webMethodsHttpDispatchErrorCodeInterceptorMembersInjector != null;
    this.webMethodsHttpDispatchErrorCodeInterceptorMembersInjector =
        webMethodsHttpDispatchErrorCodeInterceptorMembersInjector;
    assert uriExtractorProvider != null;
    this.uriExtractorProvider = uriExtractorProvider;
    assert httpErrorCodeReporterProvider != null;
    this.httpErrorCodeReporterProvider = httpErrorCodeReporterProvider;
    assert webMethodsUtilsProvider != null;
    this.webMethodsUtilsProvider = webMethodsUtilsProvider;
    assert webMethodsConfigurationProvider != null;
    this.webMethodsConfigurationProvider = webMethodsConfigurationProvider;
  }

  @Override
  public WebMethodsHttpDispatchErrorCodeInterceptor get() {
    // Constructor injection happens first and member injection second, so injected members are set
    // only after the constructor has run. Providers are called in argument order on every call.
    return MembersInjectors.injectMembers(
        webMethodsHttpDispatchErrorCodeInterceptorMembersInjector,
        new WebMethodsHttpDispatchErrorCodeInterceptor(
            uriExtractorProvider.get(),
            httpErrorCodeReporterProvider.get(),
            webMethodsUtilsProvider.get(),
            webMethodsConfigurationProvider.get()));
  }

  /**
   * Static entry point that returns a new factory wrapping the given injector and providers.
   */
  public static Factory<WebMethodsHttpDispatchErrorCodeInterceptor> create(
      MembersInjector<WebMethodsHttpDispatchErrorCodeInterceptor>
          webMethodsHttpDispatchErrorCodeInterceptorMembersInjector,
      Provider<WebMethodsHttpDispatchURIExtractor> uriExtractorProvider,
      Provider<HTTPErrorCodeReporter> httpErrorCodeReporterProvider,
      Provider<WebMethodsUtils> webMethodsUtilsProvider,
      Provider<WebMethodsConfiguration> webMethodsConfigurationProvider) {
    return new WebMethodsHttpDispatchErrorCodeInterceptor_Factory(
        webMethodsHttpDispatchErrorCodeInterceptorMembersInjector,
        uriExtractorProvider,
        httpErrorCodeReporterProvider,
        webMethodsUtilsProvider,
        webMethodsConfigurationProvider);
  }
}

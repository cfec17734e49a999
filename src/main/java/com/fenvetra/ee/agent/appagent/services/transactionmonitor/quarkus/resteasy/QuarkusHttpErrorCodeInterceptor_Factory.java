/*
 * Dagger factory for QuarkusHttpErrorCodeInterceptor. get() takes a URI extractor and an error
 * code reporter from its providers, builds a new interceptor, then runs the members injector on
 * it. create forwards to the constructor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.quarkus.resteasy;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.HTTPErrorCodeReporter;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class QuarkusHttpErrorCodeInterceptor_Factory implements Factory<QuarkusHttpErrorCodeInterceptor> {
  private final MembersInjector<QuarkusHttpErrorCodeInterceptor> quarkusHttpErrorCodeInterceptorMembersInjector;

  /**
   * Supplies a QuarkusURIExtractor, whose value is passed to the superclass as the URI extractor.
   */
  private final Provider<QuarkusURIExtractor> uriExtractorProvider;

  private final Provider<HTTPErrorCodeReporter> httpErrorCodeReporterProvider;

  public QuarkusHttpErrorCodeInterceptor_Factory(
      MembersInjector<QuarkusHttpErrorCodeInterceptor> quarkusHttpErrorCodeInterceptorMembersInjector,
      Provider<QuarkusURIExtractor> uriExtractorProvider,
      Provider<HTTPErrorCodeReporter> httpErrorCodeReporterProvider) {
    // These asserts run only with assertions enabled, so a null argument otherwise surfaces on the
    // first get().
    assert quarkusHttpErrorCodeInterceptorMembersInjector != null;
    this.quarkusHttpErrorCodeInterceptorMembersInjector = quarkusHttpErrorCodeInterceptorMembersInjector;
    assert uriExtractorProvider != null;
    this.uriExtractorProvider = uriExtractorProvider;
    assert httpErrorCodeReporterProvider != null;
    this.httpErrorCodeReporterProvider = httpErrorCodeReporterProvider;
  }

  /**
   * No instance is cached; every call builds and injects a new interceptor and queries both
   * providers again.
   */
  @Override
  public QuarkusHttpErrorCodeInterceptor get() {
    return MembersInjectors.injectMembers(
        quarkusHttpErrorCodeInterceptorMembersInjector,
        new QuarkusHttpErrorCodeInterceptor(
            uriExtractorProvider.get(), httpErrorCodeReporterProvider.get()));
  }

  /**
   * Same arguments and order as the constructor, with no extra logic.
   */
  public static Factory<QuarkusHttpErrorCodeInterceptor> create(
      MembersInjector<QuarkusHttpErrorCodeInterceptor> quarkusHttpErrorCodeInterceptorMembersInjector,
      Provider<QuarkusURIExtractor> uriExtractorProvider,
      Provider<HTTPErrorCodeReporter> httpErrorCodeReporterProvider) {
    return new QuarkusHttpErrorCodeInterceptor_Factory(quarkusHttpErrorCodeInterceptorMembersInjector, uriExtractorProvider, httpErrorCodeReporterProvider);
  }
}

/*
 * Dagger factory that builds NingAsyncHttpExitEndInterceptor by taking each constructor argument
 * from its Provider on every get call and then running the members injector on the new instance.
 * Instances of the factory come from create or the constructor, which checks each dependency with
 * an assert.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.ning;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFTEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.HTTPErrorCodeReporter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitADDRegistrar;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class NingAsyncHttpExitEndInterceptor_Factory implements Factory<NingAsyncHttpExitEndInterceptor> {
  /**
   * Run on each newly built interceptor to apply any field or method injection after construction.
   */
  private final MembersInjector<NingAsyncHttpExitEndInterceptor> ningAsyncHttpExitEndInterceptorMembersInjector;

  private final Provider<AFTEPConstructorArgs> argsProvider;

  private final Provider<AsyncExitADDRegistrar> exitADDRegistrarProvider;

  private final Provider<SensitiveDataScrubber> sensitiveDataScrubberProvider;

  private final Provider<HTTPErrorCodeReporter> httpErrorCodeReporterProvider;

  private final Provider<NingUriExtractor> uriExtractorProvider;

  /**
   * The asserts only run when the JVM has assertions enabled; otherwise a null argument is stored
   * and surfaces only when get uses it.
   */
  public NingAsyncHttpExitEndInterceptor_Factory(
      MembersInjector<NingAsyncHttpExitEndInterceptor> ningAsyncHttpExitEndInterceptorMembersInjector,
      Provider<AFTEPConstructorArgs> argsProvider,
      Provider<AsyncExitADDRegistrar> exitADDRegistrarProvider,
      Provider<SensitiveDataScrubber> sensitiveDataScrubberProvider,
      Provider<HTTPErrorCodeReporter> httpErrorCodeReporterProvider,
      Provider<NingUriExtractor> uriExtractorProvider) {
    assert ningAsyncHttpExitEndInterceptorMembersInjector != null;
    this.ningAsyncHttpExitEndInterceptorMembersInjector =
        ningAsyncHttpExitEndInterceptorMembersInjector;
    assert argsProvider != null;
    this.argsProvider = argsProvider;
    assert exitADDRegistrarProvider != null;
    this.exitADDRegistrarProvider = exitADDRegistrarProvider;
    assert sensitiveDataScrubberProvider != null;
    this.sensitiveDataScrubberProvider = sensitiveDataScrubberProvider;
    assert httpErrorCodeReporterProvider != null;
    this.httpErrorCodeReporterProvider = httpErrorCodeReporterProvider;
    assert uriExtractorProvider != null;
    this.uriExtractorProvider = uriExtractorProvider;
  }

  @Override
  public NingAsyncHttpExitEndInterceptor get() {
    // Each call draws fresh values from the providers and constructs a new interceptor; the
    // Singleton scope of the class is not applied in this factory, so sharing depends on how the
    // factory is wrapped.
    return MembersInjectors.injectMembers(
        ningAsyncHttpExitEndInterceptorMembersInjector,
        new NingAsyncHttpExitEndInterceptor(
            argsProvider.get(),
            exitADDRegistrarProvider.get(),
            sensitiveDataScrubberProvider.get(),
            httpErrorCodeReporterProvider.get(),
            uriExtractorProvider.get()));
  }

  /**
   * Static entry point that forwards its arguments unchanged to the constructor.
   */
  public static Factory<NingAsyncHttpExitEndInterceptor> create(
      MembersInjector<NingAsyncHttpExitEndInterceptor> ningAsyncHttpExitEndInterceptorMembersInjector,
      Provider<AFTEPConstructorArgs> argsProvider,
      Provider<AsyncExitADDRegistrar> exitADDRegistrarProvider,
      Provider<SensitiveDataScrubber> sensitiveDataScrubberProvider,
      Provider<HTTPErrorCodeReporter> httpErrorCodeReporterProvider,
      Provider<NingUriExtractor> uriExtractorProvider) {
    return new NingAsyncHttpExitEndInterceptor_Factory(
        ningAsyncHttpExitEndInterceptorMembersInjector,
        argsProvider,
        exitADDRegistrarProvider,
        sensitiveDataScrubberProvider,
        httpErrorCodeReporterProvider,
        uriExtractorProvider);
  }
}

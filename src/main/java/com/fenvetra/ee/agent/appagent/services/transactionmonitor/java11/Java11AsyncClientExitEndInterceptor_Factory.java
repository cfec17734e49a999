/*
 * Builds Java11AsyncClientExitEndInterceptor instances for dependency injection. get() takes one
 * value from each of the seven providers in the constructor's parameter order and constructs the
 * interceptor. It then runs the members injector over the new object before returning it. The
 * factory keeps providers rather than values, so each get() asks them again, and whether that
 * yields a shared or fresh dependency is up to each provider. create() is a static shorthand for
 * the constructor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.java11;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFTEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.HTTPErrorCodeReporter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitADDRegInfoRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitADDRegistrar;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class Java11AsyncClientExitEndInterceptor_Factory implements Factory<Java11AsyncClientExitEndInterceptor> {
  /**
   * This is applied to each new instance after construction to fill its injectable members.
   */
  private final MembersInjector<Java11AsyncClientExitEndInterceptor>
      java11AsyncClientExitEndInterceptorMembersInjector;

  /**
   * There is one provider per interceptor constructor parameter. Each provider has its own type
   * argument, so swapping two in a call fails to compile.
   */
  private final Provider<AFTEPConstructorArgs> argsProvider;

  private final Provider<AsyncExitADDRegInfoRegistry> asyncExitADDRegInfoRegistryProvider;

  private final Provider<AsyncExitADDRegistrar> exitADDRegistrarProvider;

  private final Provider<Java11ClientReflectorUtils> java11ClientReflectorUtilsProvider;

  private final Provider<SensitiveDataScrubber> sensitiveDataScrubberProvider;

  private final Provider<HTTPErrorCodeReporter> httpErrorCodeReporterProvider;

  private final Provider<Java11AsyncClientURIExtractor> java11AsyncClientURIExtractorProvider;

  public Java11AsyncClientExitEndInterceptor_Factory(
      MembersInjector<Java11AsyncClientExitEndInterceptor> java11AsyncClientExitEndInterceptorMembersInjector,
      Provider<AFTEPConstructorArgs> argsProvider,
      Provider<AsyncExitADDRegInfoRegistry> asyncExitADDRegInfoRegistryProvider,
      Provider<AsyncExitADDRegistrar> exitADDRegistrarProvider,
      Provider<Java11ClientReflectorUtils> java11ClientReflectorUtilsProvider,
      Provider<SensitiveDataScrubber> sensitiveDataScrubberProvider,
      Provider<HTTPErrorCodeReporter> httpErrorCodeReporterProvider,
      Provider<Java11AsyncClientURIExtractor> java11AsyncClientURIExtractorProvider) {
    // These asserts run only when JVM assertions are enabled. Otherwise a null provider is
    // accepted here and only fails later, inside get().
    assert java11AsyncClientExitEndInterceptorMembersInjector != null;
    this.java11AsyncClientExitEndInterceptorMembersInjector =
        java11AsyncClientExitEndInterceptorMembersInjector;
    assert argsProvider != null;
    this.argsProvider = argsProvider;
    assert asyncExitADDRegInfoRegistryProvider != null;
    this.asyncExitADDRegInfoRegistryProvider = asyncExitADDRegInfoRegistryProvider;
    assert exitADDRegistrarProvider != null;
    this.exitADDRegistrarProvider = exitADDRegistrarProvider;
    assert java11ClientReflectorUtilsProvider != null;
    this.java11ClientReflectorUtilsProvider = java11ClientReflectorUtilsProvider;
    assert sensitiveDataScrubberProvider != null;
    this.sensitiveDataScrubberProvider = sensitiveDataScrubberProvider;
    assert httpErrorCodeReporterProvider != null;
    this.httpErrorCodeReporterProvider = httpErrorCodeReporterProvider;
    assert java11AsyncClientURIExtractorProvider != null;
    this.java11AsyncClientURIExtractorProvider = java11AsyncClientURIExtractorProvider;
  }

  @Override
  public Java11AsyncClientExitEndInterceptor get() {
    // The arguments are evaluated left to right, so providers are called in this order before the
    // constructor runs. The members injector sees the finished object.
    return MembersInjectors.injectMembers(
        java11AsyncClientExitEndInterceptorMembersInjector,
        new Java11AsyncClientExitEndInterceptor(
            argsProvider.get(),
            asyncExitADDRegInfoRegistryProvider.get(),
            exitADDRegistrarProvider.get(),
            java11ClientReflectorUtilsProvider.get(),
            sensitiveDataScrubberProvider.get(),
            httpErrorCodeReporterProvider.get(),
            java11AsyncClientURIExtractorProvider.get()));
  }

  /**
   * Only forwards to the constructor with the same arguments in the same order. The asserts there
   * still apply.
   */
  public static Factory<Java11AsyncClientExitEndInterceptor> create(
      MembersInjector<Java11AsyncClientExitEndInterceptor>
              java11AsyncClientExitEndInterceptorMembersInjector,
      Provider<AFTEPConstructorArgs> argsProvider,
      Provider<AsyncExitADDRegInfoRegistry> asyncExitADDRegInfoRegistryProvider,
      Provider<AsyncExitADDRegistrar> exitADDRegistrarProvider,
      Provider<Java11ClientReflectorUtils> java11ClientReflectorUtilsProvider,
      Provider<SensitiveDataScrubber> sensitiveDataScrubberProvider,
      Provider<HTTPErrorCodeReporter> httpErrorCodeReporterProvider,
      Provider<Java11AsyncClientURIExtractor> java11AsyncClientURIExtractorProvider) {
    return new Java11AsyncClientExitEndInterceptor_Factory(
        java11AsyncClientExitEndInterceptorMembersInjector,
        argsProvider,
        asyncExitADDRegInfoRegistryProvider,
        exitADDRegistrarProvider,
        java11ClientReflectorUtilsProvider,
        sensitiveDataScrubberProvider,
        httpErrorCodeReporterProvider,
        java11AsyncClientURIExtractorProvider);
  }
}

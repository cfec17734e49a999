/*
 * Creates ApacheHTTP5AsyncClientEndInterceptor instances for Dagger. It holds a members injector
 * plus providers for the AFTEPConstructorArgs, the async registration-info registry, the async
 * registrar and the sensitive-data scrubber. get() asks each provider once, in
 * constructor-parameter order, builds a new interceptor and then injects its members. No instance
 * is cached here, so sharing depends on the providers and on the binding's scope.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFTEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitADDRegInfoRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitADDRegistrar;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class ApacheHTTP5AsyncClientEndInterceptor_Factory
    implements Factory<ApacheHTTP5AsyncClientEndInterceptor> {
  private final MembersInjector<ApacheHTTP5AsyncClientEndInterceptor>
      apacheHTTP5AsyncClientEndInterceptorMembersInjector;
  private final Provider<AFTEPConstructorArgs> argsProvider;
  private final Provider<AsyncExitADDRegInfoRegistry> asyncExitADDRegInfoRegistryProvider;
  private final Provider<AsyncExitADDRegistrar> exitADDRegistrarProvider;
  private final Provider<SensitiveDataScrubber> sensitiveDataScrubberProvider;

  public ApacheHTTP5AsyncClientEndInterceptor_Factory(
      MembersInjector<ApacheHTTP5AsyncClientEndInterceptor>
          apacheHTTP5AsyncClientEndInterceptorMembersInjector,
      Provider<AFTEPConstructorArgs> argsProvider,
      Provider<AsyncExitADDRegInfoRegistry> asyncExitADDRegInfoRegistryProvider,
      Provider<AsyncExitADDRegistrar> exitADDRegistrarProvider,
      Provider<SensitiveDataScrubber> sensitiveDataScrubberProvider) {
    // These asserts are active only with runtime assertions enabled; when they are disabled, a
    // null provider is stored and fails only when get() calls it.
    assert apacheHTTP5AsyncClientEndInterceptorMembersInjector != null;
    this.apacheHTTP5AsyncClientEndInterceptorMembersInjector =
        apacheHTTP5AsyncClientEndInterceptorMembersInjector;
    assert argsProvider != null;
    this.argsProvider = argsProvider;
    assert asyncExitADDRegInfoRegistryProvider != null;
    this.asyncExitADDRegInfoRegistryProvider = asyncExitADDRegInfoRegistryProvider;
    assert exitADDRegistrarProvider != null;
    this.exitADDRegistrarProvider = exitADDRegistrarProvider;
    assert sensitiveDataScrubberProvider != null;
    this.sensitiveDataScrubberProvider = sensitiveDataScrubberProvider;
  }

  @Override
  public ApacheHTTP5AsyncClientEndInterceptor get() {
    // Member injection runs after the constructor returns, so the superclass constructor receives
    // only these four values and cannot use anything injected into fields or methods.
    return MembersInjectors.injectMembers(
        apacheHTTP5AsyncClientEndInterceptorMembersInjector,
        new ApacheHTTP5AsyncClientEndInterceptor(
            argsProvider.get(),
            asyncExitADDRegInfoRegistryProvider.get(),
            exitADDRegistrarProvider.get(),
            sensitiveDataScrubberProvider.get()));
  }

  /**
   * Takes the same arguments as the constructor; this static method lets callers obtain the
   * factory typed as Factory rather than as the concrete class.
   */
  public static Factory<ApacheHTTP5AsyncClientEndInterceptor> create(
      MembersInjector<ApacheHTTP5AsyncClientEndInterceptor>
          apacheHTTP5AsyncClientEndInterceptorMembersInjector,
      Provider<AFTEPConstructorArgs> argsProvider,
      Provider<AsyncExitADDRegInfoRegistry> asyncExitADDRegInfoRegistryProvider,
      Provider<AsyncExitADDRegistrar> exitADDRegistrarProvider,
      Provider<SensitiveDataScrubber> sensitiveDataScrubberProvider) {
    return new ApacheHTTP5AsyncClientEndInterceptor_Factory(
        apacheHTTP5AsyncClientEndInterceptorMembersInjector,
        argsProvider,
        asyncExitADDRegInfoRegistryProvider,
        exitADDRegistrarProvider,
        sensitiveDataScrubberProvider);
  }
}

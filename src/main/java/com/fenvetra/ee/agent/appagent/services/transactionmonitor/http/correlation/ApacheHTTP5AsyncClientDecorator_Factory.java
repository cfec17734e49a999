/*
 * Creates ApacheHTTP5AsyncClientDecorator instances for Dagger. Each get() call pulls an
 * AsyncExitADDRegInfoRegistry, an AsyncExitADDRegistrar and a SensitiveDataScrubber from their
 * providers, in that order. It constructs a new decorator with them and then applies member
 * injection to it. Nothing here caches the result, so whether repeated calls share one instance
 * depends on the providers and on how the binding is scoped. create() simply wraps the
 * constructor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitADDRegInfoRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitADDRegistrar;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class ApacheHTTP5AsyncClientDecorator_Factory
    implements Factory<ApacheHTTP5AsyncClientDecorator> {
  private final MembersInjector<ApacheHTTP5AsyncClientDecorator>
      apacheHTTP5AsyncClientDecoratorMembersInjector;
  private final Provider<AsyncExitADDRegInfoRegistry> asyncExitADDRegInfoRegistryProvider;
  private final Provider<AsyncExitADDRegistrar> asyncExitADDRegistrarProvider;
  private final Provider<SensitiveDataScrubber> sensitiveDataScrubberProvider;

  public ApacheHTTP5AsyncClientDecorator_Factory(
      MembersInjector<ApacheHTTP5AsyncClientDecorator>
          apacheHTTP5AsyncClientDecoratorMembersInjector,
      Provider<AsyncExitADDRegInfoRegistry> asyncExitADDRegInfoRegistryProvider,
      Provider<AsyncExitADDRegistrar> asyncExitADDRegistrarProvider,
      Provider<SensitiveDataScrubber> sensitiveDataScrubberProvider) {
    // Assertions guard each argument only when enabled at runtime; with them off, nulls are kept
    // and surface as a NullPointerException in get().
    assert apacheHTTP5AsyncClientDecoratorMembersInjector != null;
    this.apacheHTTP5AsyncClientDecoratorMembersInjector =
        apacheHTTP5AsyncClientDecoratorMembersInjector;
    assert asyncExitADDRegInfoRegistryProvider != null;
    this.asyncExitADDRegInfoRegistryProvider = asyncExitADDRegInfoRegistryProvider;
    assert asyncExitADDRegistrarProvider != null;
    this.asyncExitADDRegistrarProvider = asyncExitADDRegistrarProvider;
    assert sensitiveDataScrubberProvider != null;
    this.sensitiveDataScrubberProvider = sensitiveDataScrubberProvider;
  }

  @Override
  public ApacheHTTP5AsyncClientDecorator get() {
    // The decorator's constructor reads the registration info from the registry immediately, so
    // the registry provider must supply a usable registry at this point.
    return MembersInjectors.injectMembers(
        apacheHTTP5AsyncClientDecoratorMembersInjector,
        new ApacheHTTP5AsyncClientDecorator(
            asyncExitADDRegInfoRegistryProvider.get(),
            asyncExitADDRegistrarProvider.get(),
            sensitiveDataScrubberProvider.get()));
  }

  /**
   * Static entry point with the same parameters as the constructor, returning the result as the
   * Factory interface type.
   */
  public static Factory<ApacheHTTP5AsyncClientDecorator> create(
      MembersInjector<ApacheHTTP5AsyncClientDecorator>
          apacheHTTP5AsyncClientDecoratorMembersInjector,
      Provider<AsyncExitADDRegInfoRegistry> asyncExitADDRegInfoRegistryProvider,
      Provider<AsyncExitADDRegistrar> asyncExitADDRegistrarProvider,
      Provider<SensitiveDataScrubber> sensitiveDataScrubberProvider) {
    return new ApacheHTTP5AsyncClientDecorator_Factory(
        apacheHTTP5AsyncClientDecoratorMembersInjector,
        asyncExitADDRegInfoRegistryProvider,
        asyncExitADDRegistrarProvider,
        sensitiveDataScrubberProvider);
  }
}
